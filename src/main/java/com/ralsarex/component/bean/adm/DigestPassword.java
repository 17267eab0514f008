package com.ralsarex.component.bean.adm;

import java.security.MessageDigest;

import java.util.Base64;

/**
 * Hashes the UTF-8 bytes of a string with MD5 or SHA-1 and returns the digest in Base64; main
 * prints the lengths and results for two sample inputs.
 */
public class DigestPassword
{
  public static void main(String[] args)
  {
    DigestPassword my = new DigestPassword();
    try
    {
      System.out.println("lc,MD5加密后的长度：" + my.getMD5("lc").length());
      System.out.println("lc,SHA-1加密后的长度：" + my.getSHA("lc").length());
      System.out.println("lc，MD5加密后的结果:" + my.getMD5("lc"));
      System.out.println("lc，SHA-1加密后的结果：" + my.getSHA("lc"));
      System.out.println("-------------------------------------------");
      System.out.println("123456，MD5加密后的长度：" + my.getMD5("123456").length());
      System.out.println("123456，SHA-1加密后的长度：" + my.getSHA("123456").length());
      System.out.println("123456，MD5加密后的结果:" + my.getMD5("123456"));
      System.out.println("123456，SHA-1加密后的结果：" + my.getSHA("123456"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public String getMD5(String vars)
    throws Exception
  {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    md5.update(vars.getBytes("UTF-8"));
    byte[] digesta = md5.digest();
    // A 16-byte MD5 digest becomes 24 Base64 characters with padding, so getMD5 always returns 24
    // characters.
    return Base64.getEncoder().encodeToString(digesta);
  }

  public String getSHA(String vars)
    throws Exception
  {
    // The variable is named md5 but holds a SHA-1 digest.
    MessageDigest md5 = MessageDigest.getInstance("SHA-1");
    md5.update(vars.getBytes("UTF-8"));
    byte[] digesta = md5.digest();
    // SHA-1 gives 20 bytes, which encode to 28 Base64 characters.
    return Base64.getEncoder().encodeToString(digesta);
  }
}
