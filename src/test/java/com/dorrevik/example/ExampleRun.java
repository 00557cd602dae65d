/*
 * Runs the example end to end and prints what happens instead of asserting. It starts StubServer,
 * signs the package, builds ExampleGameActivity (whose onCreate starts the SDK) and pumps the main
 * looper for up to 30 s until init completes. It then skips started intents until it reaches one
 * for SdkActivity, builds that screen and prints the visible view tree of its dialog. Unlike
 * SdkTestBase, it neither resets StubServer nor destroys the SDK afterwards.
 */
package com.dorrevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevik.activity.SdkActivity;
import com.dorrevik.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the example: the server stand-in, the example game under Robolectric, the SDK's init, then the login
 * screen that the SDK asks for, printing what it shows. Run with {@code mvn -q test -Dtest=ExampleRun}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		StubServer.start();
		// A signed package, as a game installed from a store would be.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		// Polls every 20 ms for up to 30 s; on timeout it does not fail but prints "not complete"
		// and goes on.
		long end = System.currentTimeMillis() + 30000;
		while (!game.initComplete && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("init result: " + (game.initComplete ? "complete" : "not complete"));
		Intent next = shadowOf(game).getNextStartedActivity();
		// Each getNextStartedActivity call removes one intent, so intents for other activities are
		// dropped until an SdkActivity one, or none, remains.
		while (next != null && !SdkActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(game).getNextStartedActivity();
		}
		if (next == null) {
			System.out.println("the SDK asked for no screen");
			return;
		}
		Robolectric.buildActivity(SdkActivity.class, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("SDK screen: " + (dialog != null && dialog.isShowing() ? "showing" : "none"));
		if (dialog != null) {
			print(dialog.getWindow().getDecorView(), "");
		}
	}

	private static void print(View view, String indent) {
		// A view that is GONE or INVISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An unset id is View.NO_ID (-1), so only assigned ids get a name, for example "TextView
		// dcn_name \"\"".
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		// Views with no id that are not TextViews, such as plain layouts, are not printed, but
		// their children still are, one indent level deeper.
		if (!id.isEmpty() || view instanceof TextView) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
