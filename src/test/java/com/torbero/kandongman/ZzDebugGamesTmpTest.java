package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import apiserver.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class ZzDebugGamesTmpTest {
	@BeforeClass public static void s() throws Exception { StubApiServer.start(); }
	@AfterClass public static void t() { StubApiServer.stop(); }
	static void dump(View v, String ind) {
		String d = v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " vis=" + v.getVisibility();
		if (v instanceof ImageView) d += " drawable=" + ((ImageView) v).getDrawable();
		System.out.println(ind + d + " tag=" + v.getTag());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}
	@Test public void dbg() throws Exception {
		System.out.println("BMP=" + unnamed.NetworkUtil.getHttpBitmapWelcomeBg("http://cdn.comicsite.example/pic/coser2_1.png", null, 10000));
		final CoserImgsActivity album = Robolectric.buildActivity(CoserImgsActivity.class, new Intent().putExtra("coserId", "2").putExtra("share_coser_name", "x")).setup().get();
		final ViewPager pager = (ViewPager) album.findViewById(R.id.viewpager);
		await(() -> pager.getAdapter() != null);
		for (int i = 0; i < 20; i++) { Thread.sleep(50); org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS); }
		dump(pager, "");
		album.findViewById(R.id.layout_download).performClick();
		System.out.println("TOAST=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " root=" + DongManApplication.sdcardRoot);
	}
}
