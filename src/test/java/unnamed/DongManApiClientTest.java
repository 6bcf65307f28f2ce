/*
 * Runs DongManApiClient and PostCommentTask over HTTP against StubApiServer, which is started once
 * for the class on port 80. One test puts a port-80 server that answers 503 to every request in
 * its place and expects a null page, then restarts the usual server. The comment test posts
 * through the task, waits for the Handler message and reads the list back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import apiserver.StubApiServer;

import com.sun.net.httpserver.HttpServer;

import com.torbero.entity.ChannelInfo;
import com.torbero.entity.Comment;
import com.torbero.entity.PagedList;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;

/** The app's own API client against the stand-in server, reached through the hosts setting. */
@RunWith(RobolectricTestRunner.class)
public class DongManApiClientTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StubApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubApiServer.stop();
		DongManApplication.currentUser = null;
	}

	@Test
	public void newestListHasSeveralSeries() {
		ChannelInfo newest = new DongManApiClient(RuntimeEnvironment.getApplication()).getNewestAnim(1);
		assertTrue(newest.getSeries().size() > 1);
		assertNotNull(newest.getSeries().get(0).getName());
	}

	@Test
	public void userSearchPageIsNullWhenTheServerAnswersAnError() throws Exception {
		StubApiServer.stop();
		// Binding port 80 works only because StubApiServer.stop() has just released it; a length
		// of -1 sends the 503 with no body.
		HttpServer busy = HttpServer.create(new InetSocketAddress(80), 0);
		busy.createContext("/", x -> { x.sendResponseHeaders(503, -1); x.close(); });
		busy.start();
		try {
			assertNull(new DongManApiClient(RuntimeEnvironment.getApplication()).getsearchUserPage());
		} finally {
			busy.stop(0);
			// The restart is in finally, so the following tests still find the server even when
			// the assertion fails.
			StubApiServer.start();
		}
	}

	@Test
	public void postedCommentComesBackFirstInTheList() throws Exception {
		User2 user = new User2();
		user.setUid("4");
		DongManApplication.currentUser = user;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AtomicReference<Message> answer = new AtomicReference<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message because the looper recycles the original
				// once handleMessage returns.
				answer.set(Message.obtain(msg));
			}
		};
		new PostCommentTask(activity, "video", "2", "这一集的作画真是太好了", null, null, handler).execute();
		// Each round sleeps 50 ms, so the sleeps add up to at most 30 s; idling the main looper
		// runs whatever is queued there, and that is where handleMessage gets called.
		for (int i = 0; i < 600 && answer.get() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		// If no message came within the loop, answer.get() is null and this line throws
		// NullPointerException.
		Comment posted = (Comment) answer.get().obj;
		assertEquals("这一集的作画真是太好了", posted.getContent());

		// The server's commentList sorts by id descending and doComment gives each new comment the
		// highest id plus one, so with order new the posted comment comes first.
		PagedList list = new DongManApiClient(activity).get_List_Comment(AppConstants2.COMMENT_LIST_API_URL, "", "", "video", "2", "new");
		assertEquals(posted.getId(), list.getList().get(0).getId());
		assertEquals("这一集的作画真是太好了", list.getList().get(0).getContent());
	}
}
