package com.torbero.kandongman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.widget.ListView;

import apiserver.StubApiServer;

import com.torbero.entity.Cartoon;

import unnamed.FavoriteStore;

/** The own favourites sync with the server: kept and deleted series and comics go up, the server's list shows. */
@RunWith(RobolectricTestRunner.class)
public class MyFavActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		DongManApplication.currentUser = null;
	}

	static Cartoon series(String id) {
		Cartoon c = new Cartoon();
		c.setVideo_id(id);
		c.setName(id);
		return c;
	}

	static String names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Cartoon) list.getAdapter().getItem(i)).getName());
		Collections.sort(names);
		return names.toString();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void syncSendsKeptAndDeletedAndShowsTheServersList() throws Exception {
		SocialTesting.signIn("4", "雏田"); // the server has her liking series 1 and 5
		FavoriteStore store = new FavoriteStore(RuntimeEnvironment.getApplication());
		store.updateOrInsert(series("3"));
		store.updateOrInsert(series("100000002")); // a comic
		store.delete("1");
		MyFavActivity a = Robolectric.buildActivity(MyFavActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.fav_list);
		SocialTesting.await(() -> !DongManApplication.collectChanged && names(list).contains("侦"));
		assertEquals("[侦探少年, 机甲黎明, 猫咪咖啡馆]", names(list));
		// at phone size: the list beside its letter bar, the tab's underline, 编辑 and 返回; the empty-list tip hidden
		for (int id : new int[] { R.id.fav_list, R.id.sidrbar, R.id.line_video, R.id.bt_edit, R.id.bt_back }) Phone.reaches(a.findViewById(id));
		assertFalse(a.findViewById(R.id.txt_tip).isShown());
	}

	@Test
	public void favouriteRemovedElsewhereLeavesNoRowOnReturn() throws Exception {
		DongManApplication.currentUser = null;
		FavoriteStore store = new FavoriteStore(RuntimeEnvironment.getApplication());
		store.updateOrInsert(series("3"));
		ActivityController<MyFavActivity> c = Robolectric.buildActivity(MyFavActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.fav_list);
		assertEquals(1, list.getAdapter().getCount());
		store.delete("3"); // as the series' page does when it is unliked there
		c.pause().resume();
		assertEquals(0, list.getAdapter().getCount()); // no row left whose tap reads the emptied list
	}
}
