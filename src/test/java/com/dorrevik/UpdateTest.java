/*
 * Tests the APK download behind two prompts: a newer versionCode offered by StubServer, forced or
 * optional, and the official package offered when the app id fails the signature check. Each
 * prompt is a DownloadAlertDialog, and OK replaces it with a progress dialog. The download writes
 * to DownloadManager.getApkPath(url) and then starts an ACTION_VIEW install intent from the
 * application context. External storage is mounted with space registered before each test, and the
 * APK file is deleted after. The tests cover the offer's texts, the back key on a forced offer,
 * resuming a partial file with and without Range support, responses without a length, and init
 * staying incomplete while an update is taken.
 */
package com.dorrevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevik.download.DownloadManager;
import com.dorrevik.stub.StubServer;
import com.dorrevik.widget.base.DownloadAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Issue 9: the game update and init's security prompt download the offered APK with progress. */
public class UpdateTest extends SdkTestBase {

	/**
	 * One above the installed versionCode, so the offer is newer; for example, an installed 1
	 * gives "download/game-2.apk". apkUrl, apkPath, waitForInstall and deleteApks all derive the
	 * file from it.
	 */
	private int nextVersion;

	@Before
	public void mountStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 1<<20 = 1,048,576 blocks, all free and available, for StatFs queries on "/".
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		nextVersion = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionCode + 1;
	}

	@After
	public void deleteApks() {
		// delete returns false when no file was written; the result is ignored.
		new File(apkPath()).delete();
	}

	private String apkUrl() {
		return StubServer.PLATFORM + "download/game-" + nextVersion + ".apk";
	}

	private String apkPath() {
		return DownloadManager.getApkPath(apkUrl());
	}

	private static String text(Dialog dialog, String id) {
		return ((TextView) view(dialog, id)).getText().toString();
	}

	/** Waits for the install intent DownloadProgressView starts when the file is complete. */
	private Intent waitForInstall() {
		// peekNextStartedActivity waits without consuming the intent, and getNextStartedActivity
		// then removes it, so a later wait in the same test sees only a new install. The intent is
		// started from the application, not the game activity, which is why the application's
		// shadow is read.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apkPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return install;
	}

	/** Starts the SDK with an update on offer and clicks the update dialog's OK. */
	private Dialog acceptUpdate() {
		StubServer.latestVersionCode = nextVersion;
		StubServer.forceUpdate = true;
		startSdk("100");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadAlertDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		click(offer, "dcn_download_btn_ok");
		assertFalse(offer.isShowing());
		// After OK closes the offer, the latest dialog is the progress dialog.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void forcedUpdateDownloadsTheApkAndOffersItsInstall() throws Exception {
		StubServer.latestVersionCode = nextVersion;
		StubServer.forceUpdate = true;
		startSdk("100");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadAlertDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(game.getString(com.dorrevik.util.R.string.dcn_init_upgrade_title), text(offer, "dcn_download_tv_tilte"));
		// The message starts with a version name formed as "1." plus the version code, for example
		// "1.2".
		assertTrue(text(offer, "dcn_download_tv_msg").startsWith("1." + nextVersion + " 更新内容"));
		assertEquals("文件大小：" + Formatter.formatFileSize(game, StubServer.apkBytes.length), text(offer, "dcn_download_tv_size"));
		assertEquals(10, text(offer, "dcn_download_tv_date").length());
		assertEquals("退出游戏", text(offer, "dcn_download_btn_cancel"));
		// A full back press (down, then up) leaves a forced offer showing.
		offer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		offer.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(offer.isShowing());

		click(offer, "dcn_download_btn_ok");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(apkPath(), text(progress, "dcn_download_tv_path"));
		waitForInstall();
		waitFor(() -> !progress.isShowing());
		assertEquals(100, ((ProgressBar) view(progress, "dcn_download_pb_progress")).getProgress());
		assertArrayEquals(StubServer.apkBytes, Files.readAllBytes(new File(apkPath()).toPath()));
		// Log lines have the form "GET host/path", and contains here needs the whole line.
		assertTrue(StubServer.requestLog.contains("GET platform.example/download/game-" + nextVersion + ".apk"));
		// Accepting a forced update never reports init as complete.
		assertFalse(initComplete);
	}

	@Test
	public void decliningAnOptionalUpdateFinishesInit() {
		StubServer.latestVersionCode = nextVersion;
		startSdk("100");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadAlertDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		// An optional offer shows the common cancel label where a forced one shows the quit-game
		// text.
		assertEquals(game.getString(com.dorrevik.util.R.string.dcn_dialog_cancel), text(offer, "dcn_download_btn_cancel"));
		assertFalse(initComplete);
		click(offer, "dcn_download_btn_cancel");
		assertFalse(offer.isShowing());
		assertTrue(initComplete);
	}

	@Test
	public void aPartialDownloadResumesFromWhereItStopped() throws Exception {
		byte[] apk = StubServer.apkBytes;
		// The parent folders must exist before the partial file can be written.
		new File(apkPath()).getParentFile().mkdirs();
		// A server that honours Range answers 206 with the rest; one that ignores it sends the whole file again.
		for (boolean ignoreRange : new boolean[] { false, true }) {
			try (FileOutputStream partial = new FileOutputStream(apkPath())) {
				// Writes the first 70000 bytes. With Range honoured, the rest arrives from byte
				// 70000; when Range is ignored, the whole body must replace the file instead of
				// being appended, or the file would hold 70000 extra bytes and fail the compare.
				partial.write(Arrays.copyOf(apk, 70000));
			}
			StubServer.ignoreRange = ignoreRange;
			acceptUpdate();
			waitForInstall();
			assertArrayEquals("ignoreRange " + ignoreRange, apk, Files.readAllBytes(new File(apkPath()).toPath()));
			// Destroying the instance lets the next pass start the SDK and be offered the update
			// again.
			Dorrevik.getInstance().destroy();
		}
	}

	@Test
	public void aDownloadSentWithoutItsLengthCompletes() throws Exception {
		// Without a length, progress cannot be counted against a total, yet the bar must still
		// reach 100 once the stream ends.
		StubServer.chunked = true;
		Dialog progress = acceptUpdate();
		waitForInstall();
		waitFor(() -> !progress.isShowing());
		assertEquals(100, ((ProgressBar) view(progress, "dcn_download_pb_progress")).getProgress());
		assertArrayEquals(StubServer.apkBytes, Files.readAllBytes(new File(apkPath()).toPath()));
	}

	@Test
	public void badSignatureOffersTheOfficialApk() {
		startSdk(StubServer.APPID_BAD_SIGNATURE);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadAlertDialog);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("安全提示", text(offer, "dcn_download_tv_tilte"));
		assertEquals("游戏安装包签名校验未通过，请下载安装官方正版游戏", text(offer, "dcn_download_tv_msg"));
		assertEquals("下载正版", text(offer, "dcn_download_btn_ok"));
		assertEquals("退出游戏", text(offer, "dcn_download_btn_cancel"));
		// Set before the click so that apkPath in waitForInstall, and later deleteApks, point at
		// the file for "download/game-1.apk".
		nextVersion = 1;
		click(offer, "dcn_download_btn_ok");
		waitForInstall();
		assertFalse(initComplete);
	}
}
