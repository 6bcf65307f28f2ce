package com.torbero.kandongman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/** A screen laid out at phone size (a test class with @Config(qualifiers = "w360dp-h640dp")): what a finger reaches. */
public final class Phone {

	/** The view shows with a size inside the window, or inside a ScrollView that brings it there. */
	public static void reaches(View v) {
		ShadowLooper.idleMainLooper();
		String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.toString();
		assertTrue(name + " is not shown", v.isShown());
		assertTrue(name + " has no size: " + v.getWidth() + "x" + v.getHeight(), v.getWidth() > 0 && v.getHeight() > 0);
		for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
			if (p instanceof ScrollView) {
				int top = 0;
				for (View c = v; c != p; c = (View) c.getParent()) top += c.getTop();
				((ScrollView) p).scrollTo(0, top);
				ShadowLooper.idleMainLooper();
				break;
			}
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = v.getRootView();
		assertTrue(name + " lies outside the window at " + at[0] + "," + at[1],
				at[0] >= 0 && at[1] >= 0 && at[0] < root.getWidth() && at[1] + Math.min(v.getHeight(), 40) <= root.getHeight());
	}

	/** The screen's column scrolls, and opens at its top. */
	public static void opensAtItsTop(Activity a) {
		ShadowLooper.idleMainLooper();
		ScrollView column = MediaPlayerActivityTest.find(a.findViewById(android.R.id.content), ScrollView.class);
		assertTrue("nothing scrolls", column != null);
		assertEquals("opens at its top", 0, column.getScrollY());
	}
}
