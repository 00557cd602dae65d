package com.dorrevik.download;

/**
 * 下载进度监听，在下载线程中回调
 *
 */
public interface DownloadListener {

  /**
   * 下载进度
   * @param downloaded	已下载的长度
   * @param total		文件总长度
   */
  void onProgress(long downloaded, long total);

  /**
   * 下载完成
   * @param path	文件路径
   */
  void onSuccess(String path);

  /**
   * 下载出错
   * @param code	1：空间不足；2：下载不完整；3：请求失败；4：网络或协议错误
   */
  void onError(int code);
}
