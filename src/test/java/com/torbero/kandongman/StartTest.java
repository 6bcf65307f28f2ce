package com.torbero.kandongman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Instrumentation;
import android.content.Intent;

import com.torbero.game.download.service.GameDownloadService;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import apiserver.Json;
import apiserver.StubApiServer;

import com.torbero.kandongman.adapter.RecyclingPagerAdapter;

/** The program's start: from the launcher to the main screen, whose home feed shows the server's items and banners. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void launcherReachesHomeFeedWithServerItems() throws Exception {
		Map<?, ?> data = (Map<?, ?>) Json.parse(new String(Files.readAllBytes(Paths.get(System.getProperty("stubapi.data"))), "UTF-8"));
		String video = (String) ((Map<?, ?>) ((List<?>) data.get("videos")).get(0)).get("name");
		String sheet = (String) ((Map<?, ?>) ((List<?>) data.get("sheets")).get(0)).get("name");

		new Instrumentation().setInTouchMode(true); // as a phone is, whose launcher was tapped
		MainActivity main = StartApp.toMain(null);
		Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // a first run's, onto the card
		assertEquals(GameDownloadService.class.getName(), game.getComponent().getClassName());
		List<String> home = null;
		for (int i = 0; i < 300 && !(home = StartApp.texts(main.getWindow().getDecorView(), new ArrayList<String>())).contains(video); i++)
			StartApp.idle(1);
		assertTrue(home.toString(), home.contains(video) && home.contains(sheet));
		Phone.opensAtItsTop(main); // 推荐 at its banners, not past its hot grid

		// each banner opens the screen of its type with the payload that screen reads
		ViewPager banners = (ViewPager) main.findViewById(R.id.asvp_dongman_ad);
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			((RecyclingPagerAdapter) banners.getAdapter()).getView(i, null, banners).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			Map<String, Object> extras = new TreeMap<String, Object>();
			for (String key : next.getExtras().keySet()) extras.put(key, next.getExtras().get(key));
			opened.add(next.getComponent().getShortClassName().replaceAll(".*\\.", "") + extras);
		}
		assertEquals("[VideoDetailActivity{id=1}, GroupDetailNotIn{our_group_id=1}, PianDanDetailActivity{sheet_id=1}, "
				+ "WebPageNoneJsActivity{load_js=false, url=http://manhua.comicsite.example/api/rules.html}, "
				+ "GroupObjectActivity{flag=4, title=附近团聊}, GameDetailActivity{game_id=1}]", opened.toString());

		// the me panel: 点击登录 and the settings icon beside the avatar
		main.findViewById(R.id.iv_main_more).performClick();
		View me = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("点击登录", ((TextView) me.findViewById(R.id.user_name)).getText().toString());
		Phone.reaches(me.findViewById(R.id.user_name));
		Phone.reaches(me.findViewById(R.id.setting));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss(); // no window left for the next test
	}

	@Test
	public void backOnTheSplashBeforeItsAdArrivesOpensNoOtherScreen() throws Exception {
		PausedExecutorService tasks = new PausedExecutorService(); // the ad request waits until back was pressed
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		StubApiServer.stop(); // no ad: without an image the splash moves on 2 s after its request ends
		try {
			ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
			c.get().onBackPressed();
			assertTrue(c.get().isFinishing());
			c.pause().stop().destroy();
			tasks.runAll();
			StartApp.idle(30); // 3 s
			assertNull(shadowOf(c.get()).getNextStartedActivity());
		} finally {
			StubApiServer.start();
		}
	}
}
