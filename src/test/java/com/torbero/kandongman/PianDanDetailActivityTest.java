package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.Tencent;

/** A sheet's page, and sharing it to QQ and Weibo through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PianDanDetailActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@Test
	public void showsTheSheetAndSharesIt() throws Exception {
		final PianDanDetailActivity p = Robolectric.buildActivity(PianDanDetailActivity.class,
				new Intent().putExtra("sheet_id", "1")).setup().get();
		final TextView name = (TextView) p.findViewById(R.id.tv_piandandetail_name);
		await(() -> name.length() > 0);
		assertEquals("入坑必看", name.getText().toString());

		p.findViewById(R.id.tv_piandandetail_share).performClick();
		Intent share = shadowOf(p).getNextStartedActivity();
		final ShareActivity qq = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		qq.findViewById(R.id.share_to_qq_friend).performClick();
		assertTrue(qq.isFinishing());
		assertTrue(Tencent.lastShare.getString("summary").contains("入坑必看"));

		ShareActivity wb = Robolectric.buildActivity(ShareActivity.class, new Intent(share)).setup().get();
		wb.findViewById(R.id.share_to_weibo).performClick();
		Intent toWeibo = shadowOf(wb).getNextStartedActivity();
		ActivityController<ShareResponseActivity> r = Robolectric.buildActivity(ShareResponseActivity.class, toWeibo).setup();
		String text = ((SendMultiMessageToWeiboRequest) WeiboShareSDK.lastRequest).multiMessage.textObject.text;
		assertTrue(text.contains("入坑必看") && text.endsWith(">>http://share.example/?m=Share&a=sheetShare&id=1"));
		r.newIntent(shadowOf(r.get()).getNextStartedActivity());
		assertTrue(r.get().isFinishing());
	}
}
