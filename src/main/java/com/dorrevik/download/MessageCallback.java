/*
 * Runs on the Handler's thread for DownloadProgressView: progress messages set the bar to arg1
 * percent, and every other message shows its obj as a long toast.
 */
package com.dorrevik.download;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * 将消息分发到各个消息处理器处理之回调
 */
final class MessageCallback implements Handler.Callback{

	final DownloadProgressView view;
	
	MessageCallback(DownloadProgressView view) {
		super();
		this.view = view;
	}

	public boolean handleMessage(Message msg) {
	    String text;
	    switch (msg.what) {
	    case DownloadProgressView.MSG_PROGRESS:
	      view.progressBar.setProgress(msg.arg1);
	      break;
	    case DownloadProgressView.MSG_FAILURE:
	    case DownloadProgressView.MSG_SUCCESS:
	    default:
	      text = String.valueOf(msg.obj);
	      Toast.makeText(view.context, text, Toast.LENGTH_LONG).show();
	      break;
	    }
		// Returning true marks the message as handled.
		return true;
		
	}
	
}
