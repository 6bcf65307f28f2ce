package unnamed;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/** Image memory cache holding at most maxSize bytes. */
public class BoundedMemoryCache extends LruMemoryCache {
	public BoundedMemoryCache(int maxSize) {
		super(maxSize);
	}
}
