/*
 * Captures what DigestPassword.main prints by swapping System.out for a UTF-8 stream over a byte
 * array, restoring it in finally, then checks the output holds the Base64 digests of a fixed
 * password.
 */
package com.ralsarex.component.bean.adm;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DigestPasswordTest {

	@Test
	public void mainPrintsBase64Digests() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			DigestPassword.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String text = out.toString("UTF-8");
		assertTrue(text, text.contains("4QrcOUm6Wau+VuBX8g+IPg=="));    // MD5("123456")
		assertTrue(text, text.contains("fEqNCco3Yq9h5ZUglD3CZJT4lBs=")); // SHA-1("123456")
	}
}
