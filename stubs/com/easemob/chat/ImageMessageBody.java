// Stand-in for the Easemob chat SDK's ImageMessageBody: an image payload.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
	public ImageMessageBody(File file) {
		super(file);
	}

	/** The same file serves as its thumbnail. */
	public String getThumbnailUrl() {
		return remoteUrl;
	}

	@Override
	MessageBody copy() {
		return new ImageMessageBody(null).fill(this);
	}
}
