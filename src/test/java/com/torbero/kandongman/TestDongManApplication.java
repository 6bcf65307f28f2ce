package com.torbero.kandongman;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.os.Environment;

/**
 * The application as the tests and the start command run it (Robolectric takes it by its name, Test + the manifest's
 * class): on a phone with a card, mounted with room to spare, before the application starts; and, as on a phone, an
 * image's URL.getContent() gives its stream (the JDK's own handler gives an image producer).
 */
public class TestDongManApplication extends DongManApplication {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		try {
			URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			} : null);
		} catch (Error setBefore) { // once per JVM: the first application set it
		}
		super.onCreate();
	}
}
