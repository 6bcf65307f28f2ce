/*
 * Checks FavoriteStore under Robolectric: records read back by id, and updateOrInsert replaces a
 * record with the same id instead of adding a second. It also checks the deleted list, which fills
 * only while DongManApplication.currentUser is set; an @After hook clears that user.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.torbero.entity.Cartoon;
import com.torbero.entity.User2;
import com.torbero.kandongman.DongManApplication;

/** Favourites on DatabaseHelper2: what is saved reads back, and a delete is remembered for the sync. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteStoreTest {

	/**
	 * This runs after each test because the second test sets a user, and the user changes how
	 * delete behaves.
	 */
	@After
	public void logOut() {
		DongManApplication.currentUser = null;
	}

	private static Cartoon series(String id, String name, int curNum) {
		Cartoon c = new Cartoon();
		c.setVideo_id(id);
		c.setName(name);
		c.setCover("http://cdn.comicsite.example/" + id + ".jpg");
		c.setCur_num(curNum);
		return c;
	}

	@Test
	public void keepsAndReadsBackFavourites() {
		FavoriteStore store = new FavoriteStore(RuntimeEnvironment.getApplication());
		store.updateOrInsert(series("101", "进击的巨人", 12));
		store.updateOrInsert(series("102", "海贼王", 700));

		Cartoon back = store.getById("101");
		assertEquals("进击的巨人", back.getName());
		assertEquals("http://cdn.comicsite.example/101.jpg", back.getCover());
		assertEquals(12, back.getCur_num());
		assertEquals(2, store.countAll());

		// The same id again replaces the record: the count stays 2 and cur_num becomes 13.
		store.updateOrInsert(series("101", "进击的巨人", 13));
		assertEquals(2, store.countAll());
		assertEquals(13, store.getById("101").getCur_num());
	}

	@Test
	public void deleteIsMarkedOnlyWhileLoggedIn() {
		FavoriteStore store = new FavoriteStore(RuntimeEnvironment.getApplication());
		store.updateOrInsert(series("201", "银魂", 3));
		store.updateOrInsert(series("202", "火影忍者", 5));

		store.delete("201");
		assertNull(store.getById("201"));
		// No user is signed in, so this delete leaves no mark.
		assertTrue(store.getDeleted().isEmpty());

		// Any non-null user counts here, even an empty User2.
		DongManApplication.currentUser = new User2();
		store.delete("202");
		assertTrue(store.getDeleted().containsKey("202"));
		// Saving the deleted id again removes its mark.
		store.updateOrInsert(series("202", "火影忍者", 5));
		assertTrue(store.getDeleted().isEmpty());
	}
}
