/*
 * Derives a fixed-length string from a password and a key string. The key is zero-padded to nine
 * characters, and both strings feed three running seeds. A 101-slot table mm is filled from those
 * seeds, and each of the 6 × 6 password/key character pairs adds one character, so any non-blank
 * password gives 36 characters.
 */
package com.ralsarex.component.bean.adm;

/**
 * 口令加密
 */
public class Encryption
{
	public static String encrypt(String password, String pwdBase)
	{
		if (password == null || password.trim().length() == 0)
			return null;
		// 密钥左补0后取末9位
		pwdBase = "000000000" + pwdBase.trim();
		// For example, key "123" becomes "000000123"; a key longer than nine characters keeps only
		// its last nine.
		pwdBase = pwdBase.substring(pwdBase.length() - 9);
		long[] mm = new long[101];
		String cmm = "";
		String temp = null;
		String pwd = password + pwdBase; // 密钥向量
		String password1 = pwd;
		String pwdBase1 = pwdBase;
		long bytes = 6; // 密码长度

		// ########做部分密钥变换，让口令与密钥之间有依存关系
		long k = 0;
		long j = 0;
		long a = 0;
		long l = 0;
		long rand_seed1 = 23456;
		long rand_seed2 = 31212;
		long rand_seed3 = 1029;
		long mod_seed = 32768;
		l = pwd.length();
		// Every character of password plus key moves the seeds, so changing either input alters
		// the seeds every later step uses.
		for (j = 1; j <= l; j++)
		{
			char tempchar = pwd.charAt((int) (j - 1));
			a = tempchar;
			rand_seed1 = (rand_seed1 + a * j) % mod_seed;
			rand_seed2 = (rand_seed2 + a * (l - j)) % (mod_seed / 4) * 2;
			rand_seed3 = (rand_seed3 + a * a) % (mod_seed / 4) * 2 + 1;
		}

		// ----作密码变换
		if (bytes > 10)
		{
			bytes = 10;
		}
		l = password1.length();

		if (l > bytes)
		{
			password1 = password1 + password1.substring(0, (int) bytes);
			password1 = password1.substring(0, password.length()
					+ pwdBase.length());
		}
		else
		{
			for (l = l + 1; l <= bytes; l++)
			{ // 若密码长度不足bytes个位就多产生一些位
				rand_seed1 = (rand_seed1 * rand_seed2 + rand_seed3) % mod_seed;
				a = rand_seed1 % 126;

				if (a < 33)
				{
					a = 65 + a;
				}

				password1 = password1 + (char) (int) a;
			}
		}

		// ----作密钥变换
		l = pwdBase1.length();
		if (l > bytes)
		{
			pwdBase1 = pwdBase1 + pwdBase1.substring(0, (int) bytes);
			pwdBase1 = pwdBase1.substring(0, pwdBase.length());
		}
		else
		{
			for (l = l + 1; l <= bytes; l++)
			{ // 若密钥长度不足bytes个位就多产生一些位
				rand_seed1 = (rand_seed1 * rand_seed2 + rand_seed3) % mod_seed;
				a = rand_seed1 % 126;

				if (a < 33)
				{
					a = 65 + a;
				}

				pwdBase1 = pwdBase1 + (char) (int) a;
			}
		}

		for (l = 0; l <= 100; l++)
		{
			mm[(int) l] = 0;
		} // mm 数组初始化

		// 一次变换，完成密钥与密码间的相互变换
		a = (rand_seed1 * rand_seed2 + rand_seed3) % mod_seed;

		for (l = 1; l <= bytes; l++)
		{
			for (k = 1; k <= bytes; k++)
			{
				char tempchar1 = password1.charAt((int) ((l - 1)));
				char tempchar2 = pwdBase1.charAt((int) ((l - 1)));
				a = (a * rand_seed1 + tempchar1 * tempchar2 * l) % mod_seed;

				if (a >= mod_seed / 2)
				{
					rand_seed1 = (rand_seed1 * rand_seed2 + rand_seed3)
							% mod_seed;
					// The slot index is rand_seed1 % 36, so it falls within 0..35 of the 101-slot
					// table; a later write to the same slot overwrites the earlier one.
					mm[(int) (rand_seed1 % (bytes * bytes))] = rand_seed1; // 记下密钥与密码各变换点
				}
				else
				{
					rand_seed1 = (rand_seed1 * (rand_seed3 + 1) + rand_seed2 + 1)
							% mod_seed;
					mm[(int) (rand_seed1 % (bytes * bytes))] = rand_seed1; // 记下密钥与密码各变换点
				}
			}
		}
		for (k = bytes * bytes; k > 1; k--)
		{
			// Runs from slot 36 down to 2, adding each slot's value divided by 256 into the slot
			// below it.
			mm[(int) (k - 1)] += mm[(int) k] / 256;
		}
		for (l = 1; l <= bytes * bytes; l++)
		{
			rand_seed1 = rand_seed1 * rand_seed1 % mod_seed;

			// Slots 1..36 that are still zero after the carry pass take the current squared seed.
			if (mm[(int) l] == 0)
			{
				mm[(int) l] = rand_seed1; // 进行密钥与密码进行变换
			}
		}

		// ---------- 作密码交叉变换，每个值映射为 0-9、a-z、A-Z 之一

		for (k = 1; k <= bytes; k++)
		{
			for (l = 1; l <= bytes; l++)
			{
				char tempchar1 = password1.charAt((int) ((l - 1)));
				char tempchar2 = pwdBase1.charAt((int) ((k - 1)));
				// Slot l + (k-1)*6 runs over 1..36; for example, k=2, l=3 reads slot 9 and
				// combines it with password character 3 and key character 2.
				a = (mm[(int) (l + (k - 1) * bytes)] * tempchar2 * tempchar1 % 62);
				if (a < 10)
				{
					cmm += (char) (int) (a + 48);
				}
				else if (a < 36)
				{
					cmm += (char) (int) (a - 10 + 97);
				}
				else if (a < 62)
				{
					cmm += (char) (int) (a - 36 + 65);
				}
				else
				{
					cmm += '_';
				}
			}
		}

		return cmm;
	}
}
