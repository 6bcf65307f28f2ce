package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.torbero.entity.VideoSource;

/** The check the player and the downloads apply before using a source: one duration per url, no empty or "null" url. */
public class M3u8UtilsTest {

	static VideoSource source(String[] urls, float[] seconds) {
		return new VideoSource("http://cdn.comicsite.example/video/1/101.m3u8", urls.length, urls, seconds);
	}

	@Test
	public void acceptsOnlyWholeSources() {
		assertTrue(M3u8Utils.check(source(new String[] { "a.ts", "b.ts" }, new float[] { 10, 10 })));
		assertFalse(M3u8Utils.check(null));
		assertFalse(M3u8Utils.check(source(new String[0], new float[0])));
		assertFalse(M3u8Utils.check(source(new String[] { "a.ts", "b.ts" }, new float[] { 10 })));
		assertFalse(M3u8Utils.check(source(new String[] { "a.ts", "" }, new float[] { 10, 10 })));
		VideoSource nullText = source(new String[] { "a.ts", "NULL" }, new float[] { 10, 10 });
		assertFalse(M3u8Utils.check(nullText));
		assertTrue(M3u8Utils.check_not_null(nullText));
	}
}
