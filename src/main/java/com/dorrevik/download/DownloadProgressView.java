/*
 * Builds the progress dialog's content and acts as the DownloadListener for one DownloadThread.
 * Listener callbacks run on the download thread, so progress and result texts become Handler
 * messages that MessageCallback handles on the thread that built this view. A success result also
 * launches the package installer. The cancel button and both results remove the task from
 * DownloadManager by info.url and close the dialog.
 */
package com.dorrevik.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevik.util.R;

/**
 * 下载进度View
 * 
 */
public final class DownloadProgressView implements View.OnClickListener, DownloadListener{

	  public static final int MSG_PROGRESS = 1;
	  public static final int MSG_FAILURE = 2;
	  public static final int MSG_SUCCESS = 3;
	  private View view;
	  private DownloadInfo info;
	  Context context;
	  private Handler handler = null;
	  private Button cancelButton;
	  ProgressBar progressBar;
	  private TextView pathView;//展示下载路径的 TextView
	  private Dialog dialog;
	  private boolean finishOnCancel;
	  
	  
	/**
	 * 下载进度View构造函数
	 * @param context	Context
	 * @param info		下载信息类
	 * @param dialog	下载对话框
	 * @param finishOnCancel	点击Cancel后是否结束当前Acitivity并退出，true，结束并退出，false，只是放弃下载
	 */
	public DownloadProgressView(Context context, DownloadInfo info, Dialog dialog, boolean finishOnCancel) {
		this.context = context;
	    this.info = info;
	    this.dialog = dialog;
	    this.finishOnCancel = finishOnCancel;
	    initViews();
	    initHandler();
	}

	private void initViews() {
	    view = LayoutInflater.from(context).inflate(R.layout.dcn_download_progress, null);
	    progressBar = (ProgressBar) view.findViewById(R.id.dcn_download_pb_progress);
	    progressBar.setProgress(0);

	    pathView = (TextView) view.findViewById(R.id.dcn_download_tv_path);
	    pathView.setText(info.path);
	    cancelButton = (Button) view.findViewById(R.id.dcn_download_btn_cancel);
	    cancelButton.setTag(info.url);
	    cancelButton.setOnClickListener(this);
	}

	private void initHandler() {
	    // Handler(Callback) binds to the Looper of the constructing thread, so this view must be
	    // created on a thread that has a Looper.
	    handler = new Handler(new MessageCallback(this));
	}
	/**
	 * 获取进度View
	 * @return	View
	 */
	public View getView() {
		return view;
	}
	
	/**
	 * 关闭对话框
	 */
	private void dismissDialog() {
	    if (dialog != null && dialog.isShowing()) {
	      dialog.dismiss();
	      // Clearing the field makes later calls do nothing.
	      dialog = null;
	    } 
	}
	/**
	 * 点击取消按钮的响应事件
	 */
	public void onClick(View v) {
	    if (v.getId() == R.id.dcn_download_btn_cancel) {
	      String url = info.url;
	      DownloadManager.getInstance().cancel(url);
	      dismissDialog();
	      // When finishOnCancel is set, the context must be an Activity for the cast; the activity
	      // is finished and the whole process exits.
	      if(finishOnCancel) {
	        ((Activity) context).finish();
	        System.exit(0);
	      }
	    }
	}
	
	@Override
	public void onProgress(long downloaded, long total) {
		// Multiplying before dividing, in long, keeps precision: 512,000 of 2,048,000 bytes gives
		// 51,200,000 / 2,048,000 = 25.
		int progress = (int) ((downloaded * 100) / total);
	    Message msg = handler.obtainMessage(MSG_PROGRESS);
	    msg.arg1 = progress;
	    msg.sendToTarget();
	}
	
	
	@Override
	public void onSuccess(String apkPath) {
		// The installer starts before the success toast is queued and the dialog is closed.
		installApk(this.context, apkPath);
	    DownloadManager.getInstance().removeTask(info.url);
	    handler.obtainMessage(MSG_SUCCESS, this.context.getString(R.string.dcn_download_success)).sendToTarget();
	    dismissDialog();
	}

	@Override
	public void onError(int error) {
		DownloadManager.getInstance().removeTask(info.url);
	    String msg = "";
	    // Codes come from DownloadThread: 1 too little space, 2 stream ended short of the total, 3
	    // unexpected HTTP status, 4 protocol or I/O exception; any other code leaves an empty
	    // message.
	    switch (error) {
	    case 1:
	      msg = context.getString(R.string.dcn_lack_of_space);
	      break;
	    case 2:
	      msg = context.getString(R.string.dcn_download_fail);
	      break;
	    case 3:
	      msg = context.getString(R.string.dcn_request_fail);
	      break;
	    case 4:
	      msg = context.getString(R.string.dcn_login_timeout_warning);
	      break;
	    default:
	      break;
	    }
	    handler.obtainMessage(MSG_FAILURE, msg).sendToTarget();
	    dismissDialog();
	}
	
	private static void installApk(Context context, String fileName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets the installer start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
