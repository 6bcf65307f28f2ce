/*
 * An ImageView that paints its bitmap cropped to a circle, with a stroked ring around it. Every
 * image setter turns the drawable into a Bitmap and calls updateShader. updateShader builds a
 * clamped BitmapShader, derives both radii from the view size and border width, and sets a
 * center-crop matrix through updateShaderMatrix. onDraw then fills one circle with the image paint
 * and strokes one with the border paint. The superclass constructor can call the setters before
 * this class's fields are initialised, so isReady and setupPending defer the first shader build
 * until the constructor ends.
 */
package com.torbero.kandongman.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbero.kandongman.R;

/**
 * 制作圆形头像的控件
 */
public class CircleImageView extends ImageView {

	/**
	 * This is the side length of the bitmap made for ColorDrawables and for drawables with no
	 * intrinsic size. The clamped shader stretches that single pixel over the whole circle.
	 */
	private static final int COLOR_DRAWABLE_SIZE = 1;
	private static final int DEFAULT_BORDER_COLOR = 0;
	private static final int DEFAULT_BORDER_WIDTH = 0;
	private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	private int borderStartColor;
	private int borderEndColor;
	private Bitmap image;
	private BitmapShader shader;
	/**
	 * The view rectangle inset by borderWidth on every side. It is the area the bitmap is scaled
	 * to cover.
	 */
	private final RectF imageBounds = new RectF();
	private final RectF viewBounds = new RectF();
	private final Matrix shaderMatrix = new Matrix();
	private final Paint imagePaint = new Paint();
	private final Paint borderPaint = new Paint();
	private int borderColor = DEFAULT_BORDER_COLOR;// 雾霾环颜色
	private int borderWidth = DEFAULT_BORDER_WIDTH;
	private int bitmapWidth;
	private int bitmapHeight;
	private float imageRadius;
	private float borderRadius;
	private boolean isReady;
	private boolean setupPending;
	Shader placeholderShader = null;

	public CircleImageView(Context context) {
		this(context, null, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.readAttributes(attrs);
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		this.borderWidth = typedArray.getDimensionPixelSize(R.styleable.CircleImageView_border_width, DEFAULT_BORDER_WIDTH);
		this.borderColor = typedArray.getColor(R.styleable.CircleImageView_border_color, DEFAULT_BORDER_COLOR);
		this.borderStartColor = typedArray.getColor(R.styleable.CircleImageView_border_start, Color.WHITE);
		this.borderEndColor = typedArray.getColor(R.styleable.CircleImageView_border_end, Color.WHITE);
		typedArray.recycle();
	}

	/**
	 * The two-argument constructor delegates here and then reads the attributes a second time;
	 * both reads set the same fields.
	 */
	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setScaleType(DEFAULT_SCALE_TYPE);
		this.readAttributes(attrs);
		// Until this line, updateShader only records setupPending. Setters called from super(...)
		// are therefore replayed once here, when the final fields exist.
		this.isReady = true;
		if (this.setupPending) {
			this.updateShader();
			this.setupPending = false;
		}
	}

	@Override
	public ScaleType getScaleType() {
		return DEFAULT_SCALE_TYPE;
	}

	/**
	 * CENTER_CROP is applied once in the constructor, so passing it here does nothing and any
	 * other value throws.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != DEFAULT_SCALE_TYPE) {
			throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Without a drawable nothing is painted. Both circles are centred on the view size halved
		// with integer division.
		if (this.getDrawable() != null) {
			canvas.drawCircle((float) (this.getWidth() / 2), (float) (this.getHeight() / 2), this.imageRadius,
			        this.imagePaint);
			// Example: a 100×100 view with border 4 gives borderRadius 48, and the 4px stroke
			// centred on it spans 46 to 50. imageRadius is half of the 92×92 inset box, which is
			// 46, so the ring just touches the image.
			canvas.drawCircle((float) (this.getWidth() / 2), (float) (this.getHeight() / 2), this.borderRadius,
			        this.borderPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.updateShader();
	}

	public int getBorderColor() {
		return this.borderColor;
	}

	/**
	 * A color change alone does not alter geometry, so only the paint is updated and a redraw
	 * requested.
	 */
	public void setBorderColor(int borderColor) {
		if (borderColor != this.borderColor) {
			this.borderColor = borderColor;
			this.borderPaint.setColor(this.borderColor);
			this.invalidate();
		}
	}

	public int getBorderWidth() {
		return this.borderWidth;
	}

	/**
	 * Changing the width moves both radii and the shader offset, so the full rebuild is needed.
	 */
	public void setBorderWidth(int borderWidth) {
		if (borderWidth != this.borderWidth) {
			this.borderWidth = borderWidth;
			this.updateShader();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		this.image = bm;
		this.updateShader();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		this.image = this.getBitmapFromDrawable(drawable);
		this.updateShader();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		this.image = this.getBitmapFromDrawable(this.getDrawable());
		this.updateShader();
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		} else if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		} else {
			try {
				Bitmap bitmap;
				// ColorDrawables and drawables reporting no positive intrinsic size are rendered
				// into a 1×1 bitmap instead.
				if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
				        || drawable.getIntrinsicHeight() <= 0) {
					bitmap = Bitmap.createBitmap(COLOR_DRAWABLE_SIZE, COLOR_DRAWABLE_SIZE, BITMAP_CONFIG);
				} else {
					bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
				}
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
				return bitmap;
			} catch (OutOfMemoryError e) {
				return null;
			}
		}
	}

	private void updateShader() {
		// Before the constructor finishes, only the flag is set. After it, a null image leaves the
		// paints and radii as they were.
		if (!this.isReady) {
			this.setupPending = true;
		} else if (this.image != null) {
			this.shader = new BitmapShader(this.image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			this.imagePaint.setAntiAlias(true);
			this.imagePaint.setShader(this.shader);
			this.borderPaint.setStyle(Paint.Style.STROKE);
			this.borderPaint.setAntiAlias(true);
			this.borderPaint.setColor(this.borderColor);
			this.borderPaint.setStrokeWidth((float) this.borderWidth);
			this.bitmapHeight = this.image.getHeight();
			this.bitmapWidth = this.image.getWidth();
			// Before layout the width and height are 0. onSizeChanged calls this again once the
			// real size is known.
			this.viewBounds.set(0.0F, 0.0F, (float) this.getWidth(), (float) this.getHeight());
			this.borderRadius = Math.min((this.viewBounds.height() - (float) this.borderWidth) / 2.0F,
			        (this.viewBounds.width() - (float) this.borderWidth) / 2.0F);
			this.imageBounds.set((float) this.borderWidth, (float) this.borderWidth, this.viewBounds.width()
			        - (float) this.borderWidth, this.viewBounds.height() - (float) this.borderWidth);
			this.imageRadius = Math.min(this.imageBounds.height() / 2.0F, this.imageBounds.width() / 2.0F);
			this.updateShaderMatrix();
			this.invalidate();
		}
	}

	private void updateShaderMatrix() {
		int dx = 0;
		int dy = 0;
		float scale = 0.0F;
		this.shaderMatrix.set(null);
		// This compares the bitmap's aspect ratio with the bounds' ratio by cross-multiplying, so
		// the image is scaled until it covers the bounds in both directions. Example: a 200×100
		// bitmap in 92×92 bounds gives 18400 > 9200, so scale = 0.92 and the scaled width is 184.
		// dx = (int)((92−184)·0.5+0.5) = (int)(−45.5) = −45, which centres the crop horizontally.
		if ((float) this.bitmapWidth * this.imageBounds.height() > this.imageBounds.width() * (float) this.bitmapHeight) {
			scale = this.imageBounds.height() / (float) this.bitmapHeight;
			dx = (int) ((this.imageBounds.width() - (float) this.bitmapWidth * scale) * 0.5F + 0.5F);
		} else {
			scale = this.imageBounds.width() / (float) this.bitmapWidth;
			dy = (int) ((this.imageBounds.height() - (float) this.bitmapHeight * scale) * 0.5F + 0.5F);
		}
		this.shaderMatrix.setScale(scale, scale);
		// Adding borderWidth moves the shader origin from the view corner to the top-left of
		// imageBounds.
		this.shaderMatrix.postTranslate((float) dx + (float) this.borderWidth, (float) dy
		        + (float) this.borderWidth);
		this.shader.setLocalMatrix(this.shaderMatrix);
	}

}
