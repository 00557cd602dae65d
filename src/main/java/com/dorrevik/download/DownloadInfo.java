package com.dorrevik.download;

/**
 * 下载信息：一次APK下载的地址、保存路径和大小
 *
 */
public final class DownloadInfo {

  /** 下载地址 */
  public String url;
  /** 保存文件路径，包含文件名 */
  public String path;
  /** 文件总长度，下载开始后按服务器返回的长度更新（服务器未给出长度时不变） */
  public long total;
  /** 是否从已下载的部分继续下载 */
  public boolean resume;
}
