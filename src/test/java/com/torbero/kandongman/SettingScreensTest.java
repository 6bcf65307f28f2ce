/*
 * Covers the settings screen and the screens it opens: a saved toggle, cache clearing, the
 * location switch and logout, the download count and storage path, the update check, and the
 * feedback chat. The stub server is started with a copy of its data whose app version is raised to
 * 2, so the update check finds a newer version. State shared between screens goes through the
 * "preferences_setting" preferences and DongManApplication's static user, which is cleared after
 * every test. Tests that open a second screen take its intent from the first screen's shadow and
 * build it with Robolectric.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static com.torbero.kandongman.SocialTesting.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import apiserver.StubApiServer;

import unnamed.FileUtil;

/** Settings: a saved toggle, clearing the cache, logout, download count and path, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// the server offers version 2 of the app (the manifest says 1)
		String data = new String(Files.readAllBytes(Paths.get(System.getProperty("stubapi.data"))), "UTF-8");
		File f = File.createTempFile("data", ".json");
		// The replacements match the exact text "versionCode":1, and "version":"1.0"; data written
		// differently would leave the version at 1 and the update test would fail.
		Files.write(f.toPath(), data.replace("\"versionCode\":1,", "\"versionCode\":2,").replace("\"version\":\"1.0\"", "\"version\":\"2.0\"").getBytes("UTF-8"));
		// Started on port 80 with the rewritten copy rather than the default data.
		StubApiServer.start(80, f.getPath());
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@After
	public void logOut() {
		DongManApplication.currentUser = null;
	}

	/**
	 * The same preferences file that the settings screens read and write.
	 */
	static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("preferences_setting", Context.MODE_PRIVATE);
	}

	/**
	 * The drawable's source resource id shows which checked or unchecked image a switch displays.
	 */
	static int shownImage(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void toggleIsSavedAndShownNextTime() {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		c.get().findViewById(R.id.bt_is_download_no_wifi).performClick();
		// Saved state is read only after the screen has gone through pause, stop and destroy.
		c.pause().stop().destroy();
		assertTrue(prefs(c.get()).getBoolean("is_download_no_wifi", false));

		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The toggled switch shows as checked on a new screen, while the untouched notify switch
		// stays unchecked.
		assertEquals(R.drawable.my_single_button_checked, shownImage(again.findViewById(R.id.bt_is_download_no_wifi)));
		assertEquals(R.drawable.my_single_button_unchecked, shownImage(again.findViewById(R.id.bt_switch_download_notify)));
	}

	@Test
	public void clearCacheEmptiesTheImageCache() throws Exception {
		final File cached = new File(FileUtil.getDefaultLocalDir("/DongMan/imgCache/"), "cover.jpg");
		FileOutputStream out = new FileOutputStream(cached);
		// 4096 zero bytes give the cache a known size.
		out.write(new byte[4096]);
		out.close();
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final TextView size = (TextView) setting.findViewById(R.id.txt_storage_size);
		await(() -> size.length() > 0);
		// 4096 bytes is about 0.0039 MB, which two decimal places show as 0.00.
		assertEquals("0.00MB", size.getText().toString()); // 4 KB
		setting.findViewById(R.id.clear_storage).performClick();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.layout_confirm_clear).getVisibility());
		setting.findViewById(R.id.bt_clear_commit).performClick();
		// The confirm layout hides once clearing has ended, and only then is the file's absence
		// checked.
		await(() -> setting.findViewById(R.id.layout_confirm_clear).getVisibility() == View.GONE);
		assertFalse(cached.exists());
		assertEquals("清除缓存完毕。", ((TextView) setting.findViewById(R.id.txt_clear_info)).getText().toString());
	}

	@Test
	public void locationSwitchAndConfirmedLogout() throws Exception {
		signIn("2", "路飞").setShow_location("1");
		// Saving the user gives initSavedUser a stored copy, so the switch must update that copy
		// as well.
		DongManApplication.getInstance().saveLoginedUser();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.rl_switch_position).performClick(); // shown: hidden on the server
		await(() -> "0".equals(DongManApplication.currentUser.getShow_location()));
		assertEquals(View.VISIBLE, setting.findViewById(R.id.iv_switch_close_position).getVisibility());
		// The stored user is read back, not only the static one.
		assertEquals("0", DongManApplication.getInstance().initSavedUser().getShow_location());

		setting.findViewById(R.id.logout).performClick();
		// Logout is confirmed through ConfirmDialogActivity, started for a result.
		ShadowActivity.IntentForResult ask = shadowOf(setting).getNextStartedActivityForResult();
		ConfirmDialogActivity confirm = Robolectric.buildActivity(ConfirmDialogActivity.class, ask.intent).setup().get();
		assertEquals("确定注销当前用户？", ((TextView) confirm.findViewById(R.id.txt_tip)).getText().toString());
		confirm.findViewById(R.id.bt_commit).performClick();
		// The confirm screen's result is handed back to the settings screen by hand, which is what
		// triggers the logout.
		shadowOf(setting).receiveResult(ask.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());

		assertNull(DongManApplication.currentUser);
		assertTrue(setting.isFinishing());
		// Logging out also removes the stored user id from the preferences.
		assertNull(prefs(setting).getString("user_id", null));
		assertNull(DongManApplication.getInstance().initSavedUser());
	}

	@Test
	public void downloadNumberIsSavedAndCardsListed() {
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity setting = c.get();
		setting.findViewById(R.id.set_num_download).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		SetDownloadNumActivity num = Robolectric.buildActivity(SetDownloadNumActivity.class, next).setup().get();
		num.findViewById(R.id.rd_5).performClick();
		num.findViewById(R.id.bt_commit).performClick();
		assertEquals(5, prefs(num).getInt("num_download", 0));
		// Pausing and resuming makes the screen read the new count back into its text.
		c.pause().resume();
		assertEquals("5", ((TextView) setting.findViewById(R.id.txt_num_download)).getText().toString());

		setting.findViewById(R.id.set_storage).performClick();
		SetDownloadPathActivity path = Robolectric.buildActivity(SetDownloadPathActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		ViewGroup cards = (ViewGroup) path.findViewById(R.id.layout_group);
		// There is one card for each storage location that the app found, and at least one.
		assertEquals(DongManApplication.sdcardList.size(), cards.getChildCount());
		assertTrue(cards.getChildCount() > 0);
		// The low-space marker is stripped so the name matches whether or not space is short.
		assertEquals("手机内置SD卡", ((TextView) cards.getChildAt(0).findViewById(R.id.txt_title)).getText().toString().replace("（空间不足）", ""));
	}

	@Test
	public void newerServerVersionOpensTheUpdateScreen() throws Exception {
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The update tip appears once the check has compared the server's version 2 with the app's
		// version 1.
		await(() -> setting.findViewById(R.id.tip_update).getVisibility() == View.VISIBLE);
		setting.findViewById(R.id.update_app).performClick();
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
		assertEquals("最新版本：2.0", ((TextView) update.findViewById(R.id.txt_version)).getText().toString());
		// Opening the update screen records the newest version seen.
		assertEquals(2, prefs(update).getInt("last_app_version", 0));
		update.findViewById(R.id.bt_update).performClick();
		// The update button starts a view of the APK link for version 2.
		assertEquals("http://cdn.comicsite.example/apk/app-2.apk", shadowOf(update).getNextStartedActivity().getDataString());
	}

	@Test
	public void feedbackIsShownOnceWhenFetchedAgain() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		PausedExecutorService fetches = new PausedExecutorService(); // the chat's fetches run when the test lets them
		// Tasks queue on the paused executor and run only at runAll, so the test decides when a
		// fetch's answer arrives.
		ShadowPausedAsyncTask.overrideExecutor(fetches);
		setting.findViewById(R.id.feedback).performClick();
		FeedbackChatActivity chat = Robolectric.buildActivity(FeedbackChatActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		final TextView input = (TextView) chat.findViewById(R.id.input_message);
		input.setText("播放时没有声音");
		while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10); // the app and the server stamp it in one second
		chat.findViewById(R.id.bt_send).performClick();
		// The input is cleared once the message has been sent.
		await(() -> input.length() == 0); // sent: its bubble shown
		chat.findViewById(R.id.bt_refresh).performClick(); // the server's copy of it comes back
		// Running the fetches and then idling the main looper delivers their results to the chat
		// before the texts are counted.
		fetches.runAll();
		ShadowLooper.idleMainLooper();
		// The server's copy of the message must replace or match the local bubble, not add a
		// second one.
		assertEquals(1, Collections.frequency(StartApp.texts(chat.findViewById(R.id.container), new ArrayList<String>()), "播放时没有声音"));

		setting.findViewById(R.id.feedback).performClick(); // opened again, refresh tapped before the first fetch answers
		chat = Robolectric.buildActivity(FeedbackChatActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		// Tapping refresh queues a second fetch before the first has run, so both answers land
		// together and must still show the message once.
		chat.findViewById(R.id.bt_refresh).performClick();
		fetches.runAll();
		ShadowLooper.idleMainLooper();
		assertEquals(1, Collections.frequency(StartApp.texts(chat.findViewById(R.id.container), new ArrayList<String>()), "播放时没有声音"));
	}
}
