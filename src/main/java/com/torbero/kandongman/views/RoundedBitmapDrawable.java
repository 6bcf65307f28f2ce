/*
 * Draws a bitmap clipped to a rounded rectangle by filling that shape with a Paint whose shader is
 * the bitmap. On each bounds change, the rectangle is recomputed inset by the margin and the
 * shader is rescaled so the bitmap covers it; draw then paints only that rectangle.
 */
package com.torbero.kandongman.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {

    protected final float cornerRadius;
    protected final int	  margin;
    protected final RectF rect = new RectF();
    protected final RectF imageRect;
    protected final BitmapShader  shader;
    protected final Paint paint;

    private Bitmap bitmap;
    public RoundedBitmapDrawable(Bitmap bitmap, int cornerRadius, int margin) {

        this.bitmap = bitmap;
        this.cornerRadius = cornerRadius;
        this.margin = margin;
        // CLAMP extends the edge pixels beyond the bitmap, so any part of the rect outside the
        // scaled bitmap shows stretched edges rather than repeated tiles.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imageRect = new RectF(margin,margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
    }
    public Bitmap getBitmap(){
    	return bitmap;
    }
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(margin, margin, bounds.width()-margin, bounds.height()-margin);

        // Scale the shader so the bitmap covers the new bounds
        Matrix  shaderMatrix = new Matrix();
        // Taking the larger ratio makes the bitmap cover the rect in both directions and crops the
        // other one; a 200x100 bitmap in 120x120 bounds with margin 10 gives a 100x100 rect and
        // scale max(0.5, 1.0) = 1.0, so the full height fits and 100 pixels of width fall outside.
        float scale = Math.max(rect.width()*1.0f/bitmap.getWidth(), rect.height()*1.0f/bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the rounded rect are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
