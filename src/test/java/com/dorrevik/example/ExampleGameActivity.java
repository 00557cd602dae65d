/*
 * A minimal game activity for ExampleRun. onCreate starts the SDK with the fixed ids and passes
 * itself as InitListener; resume and pause are forwarded; once init completes, it opens the login
 * dialog and keeps the answer in public fields that ExampleRun polls.
 */
package com.dorrevik.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorrevik.CallbackListener;
import com.dorrevik.Dorrevik;
import com.dorrevik.InitListener;
import com.dorrevik.LoginInfo;

/**
 * The example game: it does the game's part and no more. It starts the SDK, forwards its resume/pause, and once
 * init completes opens the login dialog, printing what the SDK calls back.
 */
public class ExampleGameActivity extends Activity implements InitListener {

	public static final String MERCHANT_ID = "1";
	public static final String APP_ID = "100";
	public static final String SERVER_SEQ_NUM = "1";
	public static final String APP_KEY = "example-app-key";

	/**
	 * Public fields so the runner can read them. loginCode stays 0 until the SDK calls back.
	 */
	public boolean initComplete;
	public int loginCode;
	public LoginInfo loginInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onResume and onPause use the no-argument getInstance, which relies on this call having
		// run first.
		Dorrevik.getInstance(this, MERCHANT_ID, APP_ID, SERVER_SEQ_NUM, APP_KEY, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Dorrevik.getInstance().resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Dorrevik.getInstance().pause();
	}

	@Override
	public void onInitComplete() {
		initComplete = true;
		System.out.println("init complete");
		Dorrevik.getInstance().openLoginDialog(this, new CallbackListener<LoginInfo>() {
			@Override
			public void callback(int code, LoginInfo data) {
				loginCode = code;
				loginInfo = data;
				System.out.println("login callback " + code + " " + data);
			}
		});
	}
}
