// Stand-in for the PhotoView library (pinch-zoom ImageView) that the app bundled under
// com.torbero.chat.widget.photeview; no registry serves it. Here it shows the image without zooming.
package com.torbero.chat.widget.photeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
