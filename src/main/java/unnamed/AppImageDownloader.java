package unnamed;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/** Fetches images by url (http, file, content, assets, drawable). */
public class AppImageDownloader extends BaseImageDownloader {
	public AppImageDownloader(Context context) {
		super(context);
	}
}
