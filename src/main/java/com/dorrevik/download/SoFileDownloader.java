/*
 * Downloads a url into destPath plus ".tmp" while hashing the bytes with MD5, then renames the
 * temp file onto destPath only when the byte count and the digest check out. Every outcome is a
 * boolean: exceptions are printed and turned into false, and the finally block closes the streams,
 * disconnects and removes any temp file left behind.
 */
package com.dorrevik.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 动态库下载器
 *
 */
public final class SoFileDownloader {

  private static final int CONNECT_TIMEOUT = 15000;

  private static final int READ_TIMEOUT = 30000;

  /**
   * 下载文件到指定路径。先写到临时文件，完整下载后再替换目标文件，
   * 这样正在使用的旧库文件不会被写了一半的内容覆盖。
   * @param url		下载地址
   * @param destPath	保存文件路径，包含文件名
   * @param md5		服务器给出的文件MD5，不符时视为失败
   * @return 下载成功返回true
   */
  public boolean download(String url, String destPath, String md5) {
    // A null md5 is not rejected here, but it can never match below, so the call then returns
    // false.
    if (url == null || url.length() == 0 || destPath == null) {
      return false;
    }
    File dest = new File(destPath);
    File temp = new File(destPath + ".tmp");
    HttpURLConnection conn = null;
    InputStream input = null;
    FileOutputStream output = null;
    try {
      File dir = dest.getParentFile();
      // A failed mkdirs is not checked; opening the temp file then throws and the method returns
      // false.
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(CONNECT_TIMEOUT);
      conn.setReadTimeout(READ_TIMEOUT);
      conn.setInstanceFollowRedirects(true);
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return false;
      }
      // Returns -1 when the server sends no length, which skips the length comparison below.
      long length = conn.getContentLength();
      input = conn.getInputStream();
      output = new FileOutputStream(temp);
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[4096];
      long downloaded = 0;
      int readSize;
      while ((readSize = input.read(buffer)) != -1) {
        output.write(buffer, 0, readSize);
        digest.update(buffer, 0, readSize);
        downloaded += readSize;
      }
      output.close();
      // Nulled so that the finally block does not close it a second time.
      output = null;
      // 长度不符、文件为空或MD5不符时视为失败
      if (downloaded == 0 || (length >= 0 && downloaded != length)
          || !String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(md5)) {
        return false;
      }
      return temp.renameTo(dest);
    } catch (IOException | NoSuchAlgorithmException e) {
      e.printStackTrace();
      return false;
    } finally {
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (conn != null) {
        conn.disconnect();
      }
      if (temp.exists()) {
        // After a successful rename the temp file is gone, so this removes only the leftovers of
        // failed attempts.
        temp.delete();
      }
    }
  }
}
