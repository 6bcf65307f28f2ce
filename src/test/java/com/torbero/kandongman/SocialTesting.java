package com.torbero.kandongman;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torbero.entity.User2;

/** Shared steps of the social tests: wait for the screens' HTTP work, read list rows and texts, sign a user in. */
final class SocialTesting {

	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	static List<Object> rows(ListAdapter a) {
		List<Object> r = new ArrayList<Object>();
		for (int i = 0; a != null && i < a.getCount(); i++) if (a.getItem(i) != null) r.add(a.getItem(i));
		return r;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** User of data.json signed in as the login answer leaves it. */
	static User2 signIn(String uid, String name) {
		User2 u = new User2();
		u.setUid(uid);
		u.setName(name);
		u.setSex("1");
		u.setHx_username("kdm_u" + uid);
		u.setSheet_num("0");
		DongManApplication.currentUser = u;
		return u;
	}
}
