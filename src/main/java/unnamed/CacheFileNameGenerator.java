package unnamed;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

/** Names cached image files after the hash code of their url. */
public class CacheFileNameGenerator extends HashCodeFileNameGenerator {
}
