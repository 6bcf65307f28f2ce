/*
 * Robolectric tests of the game screens against the stub API server cover the game grid, a game's
 * page with its screenshots and trailer, comments and praise, gift pack claiming, and the loading
 * dialogs when the server is down. They also cover APK downloads through GameDownloadService,
 * including resuming a cut-off file. openGame builds a detail screen and waits for its name.
 * download presses the button, answers the confirmation if one is asked, runs the service and
 * returns the saved APK's bytes. The server runs for the whole class; tests that stop it start it
 * again in finally. The signed-in user is cleared after each test so one test's signIn does not
 * carry over.
 */
package com.torbero.kandongman;

import static com.torbero.kandongman.SocialTesting.await;
import static com.torbero.kandongman.SocialTesting.rows;
import static com.torbero.kandongman.SocialTesting.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.StubApiServer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.torbero.entity.Comment;
import com.torbero.entity.GameInfo2;
import com.torbero.game.download.service.GameDownloadService;

/** The game grid opens a game's page from the server; its comment, gift pack and APK download work. */
@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
	}

	@After
	public void logOut() {
		// Clears the user signIn set, so the next test starts logged out.
		DongManApplication.currentUser = null;
	}

	static GameDetailActivity openGame(Intent intent, String name) throws Exception {
		// The screen fills its name asynchronously, so the name appearing marks the load as done.
		final GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
		await(() -> name.equals(((TextView) detail.findViewById(R.id.tv_game_name)).getText().toString()));
		// Checked again after the wait, so the test fails here if the name never appeared.
		assertEquals(name, ((TextView) detail.findViewById(R.id.tv_game_name)).getText().toString());
		return detail;
	}

	static GameDetailActivity openGame(String id, String name) throws Exception {
		// The title extra carries the same name that openGame then waits for.
		return openGame(new Intent().putExtra("game_id", id).putExtra("game_title", name), name);
	}

	@Test
	public void moreGamesGridOpensTheGameFromTheServer() throws Exception {
		final MoreGamePackageActivity more = Robolectric.buildActivity(MoreGamePackageActivity.class).setup().get();
		final GridView grid = (GridView) more.findViewById(R.id.pull_refresh_grid);
		// The grid shows the server's four games once the asynchronous load has finished.
		await(() -> grid.getAdapter().getCount() == 4);
		assertEquals(4, grid.getAdapter().getCount()); // the server's four games
		// Position 1 is the second game, which the detail check expects to be 星海舰队.
		grid.performItemClick(null, 1, 1);
		Intent next = shadowOf(more).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), next.getComponent().getClassName());

		GameDetailActivity detail = openGame(next, "星海舰队");
		assertEquals("大小：22MB", ((TextView) detail.findViewById(R.id.tv_game_size)).getText().toString());
		// This game has exactly one gift pack.
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.lay_game_packs)).getChildCount());

		ViewGroup strip = (ViewGroup) detail.findViewById(R.id.lay_game_images); // two screenshots, one trailer
		// Child 1 of the strip is the second screenshot. The image screen must open on page 1 with
		// one dot per screenshot, two in all.
		strip.getChildAt(1).performClick();
		GameImageDetailActivity shots = Robolectric.buildActivity(GameImageDetailActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ViewPager) shots.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(2, ((ViewGroup) shots.findViewById(R.id.ll_points_content)).getChildCount());
		// Child 2 is the trailer; it starts MediaPlayerGameActivity with the trailer's m3u8
		// address.
		strip.getChildAt(2).performClick();
		Intent trailer = shadowOf(detail).getNextStartedActivity();
		assertEquals(MediaPlayerGameActivity.class.getName(), trailer.getComponent().getClassName());
		assertEquals("http://cdn.comicsite.example/video/game2/1.m3u8", trailer.getStringExtra("video_url"));
		// The player is only set up, so the test fails if setup throws.
		Robolectric.buildActivity(MediaPlayerGameActivity.class, trailer).setup();
	}

	@Test
	public void postedCommentIsListedAgain() throws Exception {
		signIn("4", "雏田");
		final GameDetailActivity detail = openGame("2", "星海舰队");
		detail.findViewById(R.id.tv_comment).performClick();
		// The comment box appears in a popup window, taken as the application's latest one.
		View input = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) input.findViewById(R.id.comment_message)).setText("舰队的画面很不错呢");
		input.findViewById(R.id.bt_send).performClick();
		final ListView list = ((PullToRefreshListView) detail.findViewById(R.id.lv_game_detail)).getRefreshableView();
		await(() -> rows(list.getAdapter()).size() == 1);

		// A fresh screen shows the comment, so it was stored on the server and not only added to
		// the first screen's list.
		GameDetailActivity again = openGame("2", "星海舰队");
		ListView list2 = ((PullToRefreshListView) again.findViewById(R.id.lv_game_detail)).getRefreshableView();
		List<Object> shown = rows(list2.getAdapter());
		assertEquals(1, shown.size());
		assertEquals("舰队的画面很不错呢", ((Comment) shown.get(0)).getContent());
		final Comment mine = (Comment) shown.get(0);
		assertEquals("雏田", mine.getFrom_user().getName());
		((HeaderViewListAdapter) list2.getAdapter()).getWrappedAdapter().getView(0, null, list2).findViewById(R.id.tv_praise).performClick();
		// The row updates the same Comment object in place: praised, with its count raised from
		// none to "1".
		await(() -> mine.isIs_praise());
		assertEquals("1", mine.getGood_num());
	}

	@Test
	public void restartedDownloadServiceTakesItsMissingIntent() {
		GameDownloadService service = Robolectric.buildService(GameDownloadService.class).create().get();
		// A null Intent is what a sticky service gets when the system restarts it; the test passes
		// if this call does not throw.
		service.onStartCommand(null, 0, 2); // a sticky service restarted by the system
	}

	@Test
	public void claimedGiftPackShowsItsCode() throws Exception {
		signIn("5", "卡卡西");
		GameDetailActivity detail = openGame("3", "魔法少女养成");
		((ViewGroup) detail.findViewById(R.id.lay_game_packs)).getChildAt(0).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		// The first pack of game 3 is pack "31".
		assertEquals("31", next.getStringExtra("package_id"));

		final GamePackageInfoActivity pack = Robolectric.buildActivity(GamePackageInfoActivity.class, next).setup().get();
		// The pack's details must be loaded before it is claimed.
		await(() -> ((TextView) pack.findViewById(R.id.package_method)).length() > 0);
		pack.findViewById(R.id.get_gift_package).performClick();
		final TextView code = (TextView) pack.findViewById(R.id.gift_package_code);
		// The code arrives asynchronously after the claim.
		await(() -> code.length() > 0);
		assertEquals("G3A001", code.getText().toString());
		// The block holding the code becomes visible along with it.
		assertEquals(View.VISIBLE, pack.findViewById(R.id.ll_code_content).getVisibility());
	}

	@Test
	public void gamePackScreensEndTheirLoadingWhenTheServerIsDown() throws Exception {
		GameDetailActivity detail = openGame("3", "魔法少女养成");
		((ViewGroup) detail.findViewById(R.id.lay_game_packs)).getChildAt(0).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		// The pack screen's Intent is captured first, while the server is still up; from here on
		// every request fails.
		StubApiServer.stop();
		try {
			Robolectric.buildActivity(MoreGamePackageActivity.class).setup();
			// The latest dialog right after setup is the screen's loading dialog; it must close
			// even though the load failed.
			final Dialog moreLoading = ShadowDialog.getLatestDialog();
			await(() -> !moreLoading.isShowing());
			assertFalse(moreLoading.isShowing());
			assertEquals("无法连接到网络", ShadowToast.getTextOfLatestToast());

			Robolectric.buildActivity(GamePackageInfoActivity.class, next).setup();
			final Dialog packLoading = ShadowDialog.getLatestDialog();
			// Being a different object proves the pack screen showed a loading dialog of its own,
			// so the wait below is not on the first one again.
			assertNotSame(moreLoading, packLoading);
			await(() -> !packLoading.isShowing());
			assertFalse(packLoading.isShowing());
		} finally {
			// Brings the server back for the tests that follow.
			StubApiServer.start();
		}
	}

	static byte[] served(String url) throws Exception {
		// Reads the whole response byte by byte as the expected file content; the stream is closed
		// only after a successful read.
		java.io.InputStream in = new java.net.URL(url).openStream();
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0; ) b.write(c);
		in.close();
		return b.toByteArray();
	}

	static File apkOf(String name) {
		// Where the download is expected to save the APK: the temp directory, named by the MD5
		// string of the game's name plus ".apk".
		return new File(DongManApplication.getInstance().getTempDirectory(), unnamed.Md5Util.getMD5Str(name) + ".apk");
	}

	/** Taps the download button showing label (confirming the question asked off Wi-Fi), runs the service it starts until the button offers to install. */
	static byte[] download(String id, String name, String label) throws Exception {
		final GameDetailActivity detail = openGame(id, name);
		final Button download = (Button) detail.findViewById(R.id.btn_download);
		assertEquals(label, download.getText().toString());
		download.performClick();
		ShadowActivity.IntentForResult ask = shadowOf(detail).getNextStartedActivityForResult();
		// A null result means no confirmation was asked. Otherwise it must be
		// ConfirmDialogActivity, and RESULT_CONFIRM is fed back as if the user had agreed.
		if (ask != null) {
			assertEquals(ConfirmDialogActivity.class.getName(), ask.intent.getComponent().getClassName());
			shadowOf(detail).receiveResult(ask.intent, ConfirmDialogActivity.RESULT_CONFIRM, null);
		}
		// The service is built from the Intent the screen started and run as on a first start.
		Robolectric.buildService(GameDownloadService.class, shadowOf(detail).getNextStartedService()).create().startCommand(0, 1);
		// The label turning to 安装 marks the end of the download.
		await(() -> "安装".equals(download.getText().toString()));
		assertEquals("安装", download.getText().toString());
		return java.nio.file.Files.readAllBytes(apkOf(name).toPath());
	}

	@Test
	public void apkIsDownloadedToItsFileAndAPausedOneResumed() throws Exception {
		// A game with no file yet shows 下载 and must end with the server's exact bytes.
		assertArrayEquals(served("http://cdn.comicsite.example/apk/game1.apk"), download("1", "萌宠大作战", "下载"));

		byte[] whole = served("http://cdn.comicsite.example/apk/game4.apk");
		// A third of the file is left in place to be resumed.
		java.nio.file.Files.write(apkOf("剑舞江湖").toPath(), java.util.Arrays.copyOf(whole, whole.length / 3)); // cut off a third of the way
		// The total length is stored under the game's id "4". With it, the button offers 继续
		// instead of 下载.
		unnamed.PreferenceUtil.savaLong(RuntimeEnvironment.getApplication(), "4", whole.length);
		assertArrayEquals(whole, download("4", "剑舞江湖", "继续"));

		GameDetailActivity again = openGame("4", "剑舞江湖"); // a finished APK offers install, and delete
		assertEquals("安装", ((Button) again.findViewById(R.id.btn_download)).getText().toString());
		again.findViewById(R.id.btn_delete).performClick();
		// Delete asks a confirmation, answered with confirm; afterwards the file is gone and the
		// label is back to 下载.
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, ConfirmDialogActivity.RESULT_CONFIRM, null);
		await(() -> !apkOf("剑舞江湖").exists());
		assertEquals("下载", ((Button) again.findViewById(R.id.btn_download)).getText().toString());
	}

	@Test
	public void apkFromAServerWithNeitherLengthNorRangeIsResumedWhole() throws Exception {
		final byte[] whole = served("http://cdn.comicsite.example/apk/game4.apk");
		com.sun.net.httpserver.HttpServer plain = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		// A length of 0 in sendResponseHeaders makes the reply chunked, with no Content-Length.
		plain.createContext("/", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(whole); x.close(); }); // chunked, and the whole file whatever the Range
		plain.start();
		try {
			GameInfo2 game = new GameInfo2();
			game.setId("4");
			game.setName("剑舞江湖");
			game.setDownload("http://127.0.0.1:" + plain.getAddress().getPort() + "/apk/game4.apk");
			// The target file is set through setSavaPath, and the cut-off copy is written there
			// before the service starts.
			File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "game4.apk");
			game.setSavaPath(apk.getPath());
			java.nio.file.Files.write(apk.toPath(), java.util.Arrays.copyOf(whole, whole.length / 3)); // cut off a third of the way
			// isStart true asks the service to start downloading this game.
			Robolectric.buildService(GameDownloadService.class, new Intent().putExtra("game_info", game).putExtra("isStart", true)).create().startCommand(0, 1);
			final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			// The wait ends on the first broadcast carrying isFinished or isError.
			await(() -> sent.stream().anyMatch(i -> i.hasExtra("isFinished") || i.hasExtra("isError")));
			assertTrue(unnamed.PreferenceUtil.getBoolean(RuntimeEnvironment.getApplication(), game.getDownload())); // kept as finished
			// The file must hold the whole APK exactly once, not the first third followed by the
			// full body.
			assertArrayEquals(whole, java.nio.file.Files.readAllBytes(apk.toPath()));
		} finally {
			plain.stop(0);
		}
	}
}
