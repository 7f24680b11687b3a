package com.lanratro.selfies.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form encoding shared by the request classes that send an
 * application/x-www-form-urlencoded body.
 */
public class Util {
  /**
   * Builds a form body: each key and value URL-encoded, joined as k=v pairs by "&", then turned
   * into bytes in the given encoding. A null value is sent as an empty string.
   */
  public static byte[] encodeParameters(Map<String, String> params, String enc) {
    StringBuilder body = new StringBuilder();
    try {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        if (body.length() > 0) {
          body.append('&');
        }
        String value = (entry.getValue() == null) ? "" : entry.getValue();
        body.append(encodeString(entry.getKey(), enc)).append('=').append(encodeString(value, enc));
      }
      return body.toString().getBytes(enc);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Encoding not supported: " + enc, e);
    }
  }

  public static String encodeString(String value, String enc) throws UnsupportedEncodingException {
    return URLEncoder.encode(value, enc);
  }

  /**
   * Encodes the characters themselves, e.g. a hex digest.
   */
  public static String encodeString(char[] value, String enc) throws UnsupportedEncodingException {
    return encodeString(new String(value), enc);
  }
}
