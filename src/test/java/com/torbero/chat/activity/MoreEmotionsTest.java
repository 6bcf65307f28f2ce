/*
 * Tests the more-emotions screen against StubApiServer. It lists two packages, downloads and
 * unpacks the first one into the emotions folder, and shows that package's detail again after a
 * rotation.
 */
package com.torbero.chat.activity;

import static com.torbero.chat.activity.ChatTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
		ActivityController<MoreEmotions> controller = Robolectric.buildActivity(MoreEmotions.class).setup();
		final ListView list = (ListView) controller.get().findViewById(R.id.my_emotions_list);
		// The stub server lists exactly two packages, named as checked below.
		assertTrue(until(list, () -> list.getChildCount() == 2));
		assertTrue(ChatTesting.shows(list.getChildAt(0), "萌萌兔"));
		assertTrue(ChatTesting.shows(list.getChildAt(1), "热血少年"));
		TextView action = (TextView) list.getChildAt(0).findViewById(R.id.tv_emotions_load);
		// The action text tells a package that is not yet on disk (下载) from one that is unpacked
		// (移除).
		assertEquals("下载", action.getText().toString());

		action.performClick();
		// The first package unpacks into its own folder, named 1, under the app's emotions
		// directory.
		final File pack = new File(FileUtil.getDefaultLocalDir("/DongMan/emotions/"), "1");
		// small.png appearing shows that the archive was unpacked. An emoticon file, named with an
		// index and its text, is checked after it.
		assertTrue(until(null, () -> new File(pack, "small.png").exists()));
		assertTrue(new File(pack, "1#开心.png").exists());
		// Pausing and resuming the screen is what must refresh the row's action to 移除.
		controller.pause().resume();
		// A condition that is always true makes until lay the list out once and return, with no
		// wait.
		until(list, () -> true);
		assertEquals("移除", ((TextView) list.getChildAt(0).findViewById(R.id.tv_emotions_load)).getText().toString());
	}

	@Test
	public void firstPackageDetailComesBackAfterRotation() throws Exception {
		MoreEmotions more = Robolectric.buildActivity(MoreEmotions.class).setup().get();
		final ListView list = (ListView) more.findViewById(R.id.my_emotions_list);
		assertTrue(until(list, () -> list.getChildCount() == 2));
		// Clicking the first package starts the detail screen, and that started intent is then
		// used to build the detail directly.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityController<EmotionsDownLoadDetial> detail = Robolectric.buildActivity(EmotionsDownLoadDetial.class, shadowOf(more).getNextStartedActivity()).setup();
		// recreate rebuilds the detail as a rotation would, and the title must come back from the
		// same intent.
		detail.recreate();
		assertEquals("萌萌兔", ((TextView) detail.get().findViewById(R.id.emotion_title)).getText().toString());
	}
}
