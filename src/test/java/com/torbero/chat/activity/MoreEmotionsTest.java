package com.torbero.chat.activity;

import static com.torbero.chat.activity.SingleChatTest.idle;
import static com.torbero.chat.activity.SingleChatTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.torbero.kandongman.R;

import unnamed.FileUtil;

/** More emotions: the server's packages are listed, and one is downloaded and unpacked for the chat. */
@RunWith(RobolectricTestRunner.class)
public class MoreEmotionsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@Test
	public void listsAndDownloadsPackage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ActivityController<MoreEmotions> controller = Robolectric.buildActivity(MoreEmotions.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.my_emotions_list);
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			idle();
		}
		assertTrue(shows(list.getChildAt(0), "萌萌兔"));
		assertTrue(shows(list.getChildAt(1), "热血少年"));
		TextView action = (TextView) list.getChildAt(0).findViewById(R.id.tv_emotions_load);
		assertEquals("下载", action.getText().toString());

		action.performClick();
		File pack = new File(FileUtil.getDefaultLocalDir("/DongMan/emotions/"), "1");
		for (int i = 0; i < 100 && !new File(pack, "small.png").exists(); i++)
			idle();
		assertTrue(new File(pack, "1#开心.png").exists());
		controller.pause().resume();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("移除", ((TextView) list.getChildAt(0).findViewById(R.id.tv_emotions_load)).getText().toString());
	}
}
