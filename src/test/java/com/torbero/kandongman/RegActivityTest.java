package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;

import apiserver.StubApiServer;

/** Registering by phone: SMS code, account, then the profile settings screen. */
@RunWith(RobolectricTestRunner.class)
public class RegActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("stubapi.smscode", "246810");
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		DongManApplication.currentUser = null;
	}

	@Test
	public void registersWithTheSmsCodeAndOpensTheSettings() throws Exception {
		final RegActivity a = Robolectric.buildActivity(RegActivity.class, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.et_phone)).setText("13900001234");
		a.findViewById(R.id.tv_yzm).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("验证码已经发送", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_yzm)).setText("246810");
		((EditText) a.findViewById(R.id.et_pass)).setText("secret");
		a.findViewById(R.id.tv_reg).performClick();
		await(() -> a.isFinishing());
		assertEquals("13900001234", DongManApplication.currentUser.getPhone());
		assertEquals("用户1234", DongManApplication.currentUser.getName());
		assertEquals(PersonalSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
