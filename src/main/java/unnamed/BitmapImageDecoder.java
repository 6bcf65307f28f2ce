package unnamed;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

/** Decodes downloaded images into bitmaps. */
public class BitmapImageDecoder extends BaseImageDecoder {
	public BitmapImageDecoder(boolean loggingEnabled) {
		super(loggingEnabled);
	}
}
