/*
 * Starts, tracks and cancels APK downloads through one shared instance. startDownload checks
 * storage, free space and network, shows a progress dialog, then runs a DownloadThread and records
 * it under its URL. The progress view later calls cancel or removeTask to drop the entry, and
 * every method that touches the task map is synchronized.
 */
package com.dorrevik.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.view.WindowManager;

import com.dorrevik.android.base.util.StorageUtil;
import com.dorrevik.util.R;
import com.dorrevik.util.Util;
import com.dorrevik.widget.base.BackPressDialog;

import java.io.File;
import java.util.HashMap;

/**
 * 下载管理器
 *
 */
public final class DownloadManager {

  /**
   * 本类实例
   */
  private static DownloadManager instance;
  /**
   * 当前下载线程表
   */
  private HashMap<String, DownloadThread> tasks = new HashMap<String, DownloadThread>();

  private DownloadManager() {
  }

  /**
   * 获取管理器实例
   * @return 本类实例
   */
  public static DownloadManager getInstance() {
    if (instance == null) {
      instance = new DownloadManager();
    }
    return instance;
  }

  /**
   * 开始下载
   * @param context 				Android Context
   * @param info 					下载信息实例
   * @param finishOnCancel	点击下载提示框的取消按钮时 true：退出应用；false：放弃下载
   */
  public synchronized void startDownload(Context context, DownloadInfo info, boolean finishOnCancel) {
    // Each failed check returns silently, so the caller gets no dialog and no callback when
    // storage is unmounted, space is short or the network check fails.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return;
    }
    if (lacksSpace(info.total)) {
      return;
    }
    if(!Util.checkNet(context))return;
    
    BackPressDialog dialog = new BackPressDialog(context, R.style.dcn_dialog_login);
    DownloadProgressView downloadView = new DownloadProgressView(context, info, dialog, finishOnCancel);
    dialog.setContentView(downloadView.getView());
    dialog.setCanceledOnTouchOutside(false);
    // The dialog cannot be dismissed by back or outside touch, so it closes only through the
    // progress view's cancel button or its result callbacks.
    dialog.setCancelable(false);
    dialog.setTitle(R.string.dcn_init_upgrade_downloading);
    dialog.show();
    
    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
	params.width = Util.getInt(context, 400);
	dialog.getWindow().setAttributes(params);
    DownloadThread task = new DownloadThread(info, downloadView);
    task.start();
    // The thread is stored under its URL so that cancel and removeTask, called from the progress
    // view, can find it.
    tasks.put(info.url, task);
  }

  /**
   * 取消下载
   * @param url	待取消任务下载地址
   */
  public synchronized void cancel(String url) {
    DownloadThread task = tasks.get(url);
    if (task != null) {
      // The thread checks this volatile flag before each read, so it stops after the current
      // buffer and sends no further callback.
      task.cancelled = true;
    }
    tasks.remove(url);
  }

  /**
   * 从下载任务集中移除一个下载任务
   * @param url	待移除任务地址
   */
  public synchronized void removeTask(String url) {
    tasks.remove(url);
  }

  /**
   * 根据下载地址获取保存文件路径
   * @param url 下载地址
   * @return 文件路径，包含文件名
   */
  public static String getApkPath(String url) {
		StringBuilder cacheDirPath = new StringBuilder();
		cacheDirPath.append(cacheDir);
		cacheDirPath.append(downloadSubDir);
		File downloadDir = new File(cacheDirPath.toString());
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
		}
		int startIndex = url.lastIndexOf("/");
		int endIndex = url.indexOf("?");
		String fileName = url;
		// A question mark before the last slash belongs to an earlier segment, so the name then
		// runs to the end of the URL.
		if(endIndex != -1 && endIndex > startIndex){
		  fileName = url.substring(startIndex,endIndex);
		}else{
		  fileName = url.substring(startIndex);
		}
		File apkFile = null;
		if(fileName.length()> 4 && fileName.endsWith(".apk")){
			apkFile = new File(downloadDir, fileName);
		}else{
		  String filePath = fileName + ".apk";
		  apkFile = new File(downloadDir, filePath);
		}
		
	  return apkFile.getAbsolutePath();
  }

  /**
   * 缓存目录
   */
  private final static String cacheDir = StorageUtil.getStorageDir().getAbsolutePath();

  private final static String downloadSubDir = "/dorrevik/download/";

  /**
   * 获取缓存目录的可用空间
   * @return 缓存目录的可用空间，出错时返回0
   */
  private static long getCacheSpace() {
    try {
      StatFs stat = new StatFs(cacheDir);
      // Casting to long before multiplying keeps large volumes from overflowing int: 1,000,000
      // blocks of 4096 bytes is 4,096,000,000.
      long cacheSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
      return cacheSpace;
    } catch (RuntimeException rte) {
      // Returning 0 makes lacksSpace report a shortage for any positive size when the directory
      // cannot be queried.
      return 0;
    }
  }

  private static long getFileSpace(File file) {
    StatFs stat = new StatFs(file.getPath());
    long cacheSpace = (long) stat.getBlockSize() * stat.getAvailableBlocks();
    return cacheSpace;
  }

  /**
   * 判断缓存目录的可用空间是否不足
   * @param total	需要的空间
   * @return		boolean 可用空间小于需要的空间，返回true，否则返回false
   */
  public static boolean lacksSpace(long total) {	  
    if (getCacheSpace() < total) {
      return true;
    }
    return false;
  }
}
