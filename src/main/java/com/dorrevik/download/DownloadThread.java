/*
 * Downloads info.url into info.path on its own thread and reports progress and the outcome through
 * a DownloadListener. When a partial file is on disk, it resumes with a Range request. It rewrites
 * info.resume and info.total as it learns the server's answer, and it stops between reads once
 * cancelled is set.
 */
package com.dorrevik.download;

import android.net.http.AndroidHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;

/**
 * 下载线程
 *
 */
final class DownloadThread extends Thread {

	/** 下载信息 */
  private DownloadInfo info;
  /** 下载监听 */
  private DownloadListener listener;
  /** 文件输出流 */
  private FileOutputStream output;
  /** 已经下载的长度 */
  private long downloaded = 0;
  /** 下载是否被取消 */
  public volatile boolean cancelled = false;

  /**
   * 下载进度监听构造函数
   * @param info		下载信息
   * @param listener	下载进度监听
   */
  public DownloadThread(DownloadInfo info, DownloadListener listener) {
    this.info = info;
    this.listener = listener;
    downloaded = 0;
  }

  /**
   * 内部下载线程执行函数
   */
  @Override
  public void run() {
    AndroidHttpClient httpClient = null;
    try {
      httpClient = AndroidHttpClient.newInstance("Linux; Android");
      HttpParams params = httpClient.getParams();
      params.setParameter("http.protocol.handle-redirects", true);
      HttpGet httpGet = new HttpGet(info.url);
      File file = new File(info.path);
      // A non-empty file no larger than the expected total, or any non-empty file when the total
      // is negative, counts as a partial download; otherwise it is deleted and the download starts
      // over.
      if (file.exists()) {
        long fileSize = file.length();
        if (fileSize != 0 && (info.total < 0 || fileSize <= info.total)) {
          info.resume = true;
          downloaded = file.length();
        } else {
          downloaded = 0;
          info.resume = false;
          file.delete();
        }
      }
      // A file already as long as the known total counts as finished, so no request is made.
      if (info.total > 0 && downloaded == info.total) {
        if (listener != null) {
          listener.onSuccess(info.path);
        }
        return;
      }
      if (info.resume) {
        httpGet.addHeader("Range", "bytes=" + downloaded + "-");
      }
      HttpResponse httpResponse = httpClient.execute(httpGet);
      StatusLine status = httpResponse.getStatusLine();
      int statusCode = status.getStatusCode();
      long length = httpResponse.getEntity().getContentLength();
      if (statusCode == HttpStatus.SC_OK && info.resume) {
        // 服务器未按Range续传，返回了整个文件：从头重新写
        info.resume = false;
        downloaded = 0;
      }
      if (length < 0 && info.total > 0) {
        // 服务器未给出长度（分块传输）：按已知的文件总长度计算
        length = info.total - downloaded;
      }
      // Example: with a 1000-byte file and 400 bytes on disk, the request sends bytes=400-, the
      // 206 reply has length 600, so total becomes 400 + 600 = 1000.
      if (info.resume) {
        info.total = downloaded + length;
      } else {
        info.total = length;
      }
      if (DownloadManager.lacksSpace(length)) {
        if (listener != null) {
          // 空间不足
          listener.onError(1);
        }
        return;
      }
      // A 206 is accepted only when resuming, and the append flag of the stream follows
      // info.resume.
      if (statusCode == HttpStatus.SC_OK || (statusCode == HttpStatus.SC_PARTIAL_CONTENT && info.resume)) {
        output = new FileOutputStream(info.path, info.resume);
        byte[] buffer = new byte[4096];
        InputStream input = httpResponse.getEntity().getContent();
        int readSize = 0;
        while (!cancelled) {
          readSize = input.read(buffer);
          if (readSize == -1) {
            if (listener != null) {
              // Success requires the byte count to match the total exactly, and a shorter stream
              // reports error 2. A cancelled loop exits without any callback.
              if (downloaded == info.total) {
                listener.onSuccess(info.path);
              } else {
                // 下载失败
                listener.onError(2);
              }
            }
            break;
          }
          output.write(buffer, 0, readSize);
          downloaded += readSize;
          if (listener != null) {
            listener.onProgress(downloaded, info.total);
          }
        }
      } else {
        if (listener != null) {
          // 请求失败
          listener.onError(3);
        }
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onError(4);
      }
    } catch (IOException e) {
      e.printStackTrace();
      if (listener != null) {
        listener.onError(4);
      }
    } finally {
      // Flushing and closing here also covers cancellation and exceptions, so the partial file
      // keeps what was written for a later resume.
      if (output != null) {
        try {
          output.flush();
          output.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        output = null;
      }
      if (httpClient != null) {
        httpClient.close();
      }
    }
  }
}
