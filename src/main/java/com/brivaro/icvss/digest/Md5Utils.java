/*
 * MD5 helpers for digest-style credentials. Each method joins its arguments with ':' bytes, hashes
 * them with MessageDigest and returns lowercase hex through toHex. Strings are encoded with the
 * platform default charset. Any exception, including a null argument reaching getBytes, is caught
 * and turns into a null return.
 */
package com.brivaro.icvss.digest;

import java.security.MessageDigest;

/**
 * Md5算法工具类
 */
public class Md5Utils {
  private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  public static String toHex(byte buffer[]) {
    // Two hex characters per byte, so a 16-byte MD5 digest gives 32 characters.
    StringBuffer sb = new StringBuffer(buffer.length * 2);
    for (int i = 0; i < buffer.length; i++) {
      // High nibble first, masked to undo sign extension: byte 0xAB (-85) >> 4 is -6, & 0x0f gives
      // 10, so 'a', then 0x0b gives 'b', making "ab".
      sb.append(HEX_DIGITS[(buffer[i] >> 4) & 0x0f]);
      sb.append(HEX_DIGITS[buffer[i] & 0x0f]);
    }
    return sb.toString();
  }

  // MD5 of username:realm:[password]; for "md5-sess" hashed again with nonce and cnonce.
  public static String computeDigestResponse(String algorithm,
                                             String username,
                                             String password,
                                             String realm,
                                             String nonce, String cnonce) {
      try {
          MessageDigest md = MessageDigest.getInstance("MD5");
          md.update(username.getBytes());
          md.update((byte) ':');
          md.update(realm.getBytes());
          md.update((byte) ':');
          // A null password hashes "user:realm:" with the trailing colon kept.
          if (password != null) {
              md.update(password.getBytes());
          }
          byte[] name_realm_pass_digest = md.digest();

          if ("md5-sess".equalsIgnoreCase(algorithm)) {
              md = MessageDigest.getInstance("MD5");
              // For md5-sess, the second round hashes the raw 16-byte first digest, not its hex
              // form.
              md.update(name_realm_pass_digest);
              md.update((byte) ':');
              md.update(nonce.getBytes());
              md.update((byte) ':');
              md.update(cnonce.getBytes());
              name_realm_pass_digest = md.digest();
          }
          return toHex(name_realm_pass_digest);
      } catch (Exception e) {
          e.printStackTrace();
      }
      return null;
  }
  
  /**
   * md5Pair("a", "b") hashes the bytes of "a:b".
   */
  public static String md5Pair(String str1,String str2){
	  try {
          MessageDigest md = MessageDigest.getInstance("MD5");
          md.update(str1.getBytes());
          md.update((byte) ':');
          md.update(str2.getBytes());
          return toHex(md.digest());
      } catch (Exception e) {
          e.printStackTrace();
      }
      return null;
  }

  public static String computeDigestResponseWithAuthInfo(String username,
                                            String password, String realm,
                                            String nonceCount, String nonce, String qop) {
      try {
          MessageDigest md = MessageDigest.getInstance("MD5");
          md.update(username.getBytes());
          md.update((byte) ':');
          md.update(realm.getBytes());
          md.update((byte) ':');
          // With a non-empty qop the input is user:realm:nonceCount:nonce:qop:password; otherwise
          // it is user:realm:password.
          if(qop != null && qop.length() > 0){
            md.update(nonceCount.getBytes());
            md.update((byte) ':');
            md.update(nonce.getBytes());
            md.update((byte) ':');
            md.update(qop.getBytes());
            md.update((byte) ':');
          }
          // Unlike computeDigestResponse, a null password here throws inside the try, so the
          // method returns null.
          md.update(password.getBytes());
          return toHex(md.digest());
      } catch (Exception e) {
          e.printStackTrace();
      }
      return null;
  }

}
