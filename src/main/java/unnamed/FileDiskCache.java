package unnamed;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;

import java.io.File;

/** Image disk cache in the given directory. */
public class FileDiskCache extends UnlimitedDiskCache {
	public FileDiskCache(File cacheDir) {
		super(cacheDir);
	}
}
