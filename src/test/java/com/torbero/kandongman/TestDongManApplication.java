package com.torbero.kandongman;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.os.Environment;

/**
 * The application as the tests and the start command run it (Robolectric takes it by its name, Test + the manifest's
 * class): on a phone with a card, mounted with room to spare, before the application starts.
 */
public class TestDongManApplication extends DongManApplication {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		super.onCreate();
	}
}
