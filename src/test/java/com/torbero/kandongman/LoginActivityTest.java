/*
 * Robolectric tests of LoginActivity, RegActivity and ResetPassActivity run against StubApiServer,
 * which is configured through system properties. "stubapi.smscode" is set before the server
 * starts, and the profile properties are set inside one test; all of them are cleared after the
 * class. Each test types into fields and clicks, then polls with SocialTesting.await for the
 * activity to finish or a toast to appear. The @After resets DongManApplication.currentUser so
 * each test starts signed out.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import apiserver.StubApiServer;

/** Signing in by phone or through the QQ stand-in, and registering by phone. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Set before the server starts; the registration and reset tests type this same code.
		System.setProperty("stubapi.smscode", "246810");
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		// Removes every property these tests set, so none of them outlive this class in the same
		// JVM.
		for (String k : new String[]{"stubapi.smscode", "qq.openid", "qq.nickname", "weibo.uid", "weibo.name"}) System.clearProperty(k);
	}

	@After
	public void logOut() {
		DongManApplication.currentUser = null;
	}

	/**
	 * Builds a fresh LoginActivity for each attempt, so every attempt starts from empty fields.
	 */
	private LoginActivity typeAndLogin(String phone, String pass) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.et_phone)).setText(phone);
		((EditText) a.findViewById(R.id.et_pass)).setText(pass);
		a.findViewById(R.id.bt_login).performClick();
		return a;
	}

	@Test
	public void phoneLoginSetsAndSavesTheUser() throws Exception {
		final LoginActivity a = typeAndLogin("13800000002", "123456");
		// Finishing the activity marks a completed login, so the user is read only after it.
		await(() -> a.isFinishing());
		assertEquals("路飞", DongManApplication.currentUser.getName());
		assertEquals("要成为海贼王的男人", DongManApplication.currentUser.getSign());
		assertEquals(LoginActivity.RESULT_LOGIN, shadowOf(a).getResultCode());
		// Besides being set in memory, the user's id "2" is saved under "user_id" in
		// "preferences_setting".
		assertEquals("2", RuntimeEnvironment.getApplication().getSharedPreferences("preferences_setting", Context.MODE_PRIVATE)
				.getString("user_id", null));
	}

	@Test
	public void wrongPasswordOrEmptyFieldsKeepTheUserOut() throws Exception {
		final LoginActivity a = typeAndLogin("13800000002", "654321");
		// A wrong password is reported by a toast only after the server answers, and the activity
		// must stay open.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		typeAndLogin("", "123456");
		// No wait is needed here: the empty-field toasts appear as soon as the click is handled.
		assertEquals("请输入手机号!", ShadowToast.getTextOfLatestToast());
		typeAndLogin("13800000002", "");
		assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());
		assertNull(DongManApplication.currentUser);
	}

	@Test
	public void qqAndWeiboSignInMakeAccountsFromTheirProfiles() throws Exception {
		System.setProperty("qq.openid", "qq_openid_77");
		System.setProperty("qq.nickname", "企鹅君");
		System.setProperty("weibo.uid", "2000000077");
		System.setProperty("weibo.name", "围脖君");
		// Buttons and expected names are paired by index, one loop pass each.
		int[] buttons = {R.id.img_qq, R.id.img_sina};
		String[] names = {"企鹅君", "围脖君"};
		String[] uids = new String[2];
		for (int k = 0; k < 2; k++) {
			final LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
			a.findViewById(buttons[k]).performClick();
			await(() -> a.isFinishing());
			assertEquals(names[k], DongManApplication.currentUser.getName());
			uids[k] = DongManApplication.currentUser.getUid();
		}
		// After the loop the current user is the second account, so its sina_id must equal the
		// "weibo.uid" property.
		assertEquals("2000000077", DongManApplication.currentUser.getSina_id());
		// The first uid must exceed 6 and the two uids must differ, so each button made its own
		// account.
		assertTrue(Integer.parseInt(uids[0]) > 6 && !uids[0].equals(uids[1]));
	}

	@Test
	public void registersWithTheSmsCodeAndOpensTheSettings() throws Exception {
		final RegActivity a = Robolectric.buildActivity(RegActivity.class, new Intent()).setup().get();
		((EditText) a.findViewById(R.id.et_phone)).setText("13900001234");
		a.findViewById(R.id.tv_yzm).performClick();
		// The confirmation toast comes only after the server replies to the code request.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("验证码已经发送", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_yzm)).setText("246810");
		((EditText) a.findViewById(R.id.et_pass)).setText("secret");
		a.findViewById(R.id.tv_reg).performClick();
		await(() -> a.isFinishing());
		assertEquals("13900001234", DongManApplication.currentUser.getPhone());
		// Registration finishes the activity, sets the user with the typed phone and opens
		// PersonalSettingActivity.
		assertEquals(PersonalSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingRegistrationBeforeTheCodeIsSentKeepsTheAppRunning() throws Exception {
		// The ActivityController is kept so the screen can be paused, stopped and destroyed while
		// the code request is still pending.
		ActivityController<RegActivity> c = Robolectric.buildActivity(RegActivity.class, new Intent()).setup();
		((EditText) c.get().findViewById(R.id.et_phone)).setText("13900004321");
		c.get().findViewById(R.id.tv_yzm).performClick();
		c.pause().stop().destroy(); // back, before the server answers
		// The toast still appears after the activity is destroyed, which shows the late reply is
		// handled without the screen.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("验证码已经发送", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetPasswordWithTheServerDownEndsItsLoading() throws Exception {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		l.findViewById(R.id.tv_forget).performClick();
		ResetPassActivity r = Robolectric.buildActivity(ResetPassActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
		((EditText) r.findViewById(R.id.et_phone)).setText("13800000002");
		// With the server stopped both requests fail; the finally restarts it for the rest of the
		// class.
		StubApiServer.stop();
		try {
			r.findViewById(R.id.tv_yzm).performClick();
			// Each click shows a progress dialog, which must close once the failed request
			// returns.
			final Dialog asking = ShadowDialog.getLatestDialog();
			assertTrue(asking.isShowing());
			await(() -> !asking.isShowing());
			assertFalse(asking.isShowing());
			((EditText) r.findViewById(R.id.et_pass)).setText("654321");
			((EditText) r.findViewById(R.id.et_yzm)).setText("246810");
			r.findViewById(R.id.tv_reg).performClick();
			final Dialog resetting = ShadowDialog.getLatestDialog();
			assertTrue(resetting.isShowing());
			await(() -> !resetting.isShowing());
			assertFalse(resetting.isShowing());
			// A failed reset is reported with this toast.
			assertEquals("密码重置失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		} finally {
			StubApiServer.start();
		}
	}
}
