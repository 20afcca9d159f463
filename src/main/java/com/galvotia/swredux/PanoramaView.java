/*
 * Draws the panorama image as a strip along the bottom of the view and scrolls it sideways
 * forever. The constructors load the drawable and build an identity matrix once. Each onDraw call
 * then rewrites the scale and offset entries of that matrix from the view height and the clock,
 * sizes the tiled drawable, draws it, and asks for the next frame.
 */
package com.galvotia.swredux;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class PanoramaView extends View {

    private Drawable mDrawable;
    /**
     * Row-major 3x3 values reused every frame. onDraw rewrites only indices 0, 2, 4 and 5, so the
     * others keep their identity values.
     */
    private float[] mDrawMatrixValues;
    private Matrix mDrawMatrix;

    /**
     * Sizes in design units, where the view height is 1080 units; scale turns them into pixels.
     */
    private static final float PANORAMA_WIDTH = 1920f;
    private static final float PANORAMA_HEIGHT = 768f;
    private static final float PANORAMA_TEXTURE_HEIGHT = 512f;
    private static final float PANORAMA_VIEW_HEIGHT = 1080f;

    public PanoramaView(Context context) {
        super(context);
        initPanorama();
    }

    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPanorama();
    }

    public PanoramaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPanorama();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanoramaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPanorama();
    }

    /**
     * All four constructors call this, so every instance starts with the drawable and an identity
     * matrix.
     */
    private void initPanorama() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mDrawable = getContext().getDrawable(R.drawable.panorama);
        }
        else {
            mDrawable = getResources().getDrawable(R.drawable.panorama);
        }
        // Repeat horizontally so the panorama can scroll endlessly
        if (mDrawable instanceof BitmapDrawable) {
            ((BitmapDrawable)mDrawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        }
        mDrawMatrix = new Matrix();
        mDrawMatrixValues = new float[] {
                1f, 0f, 0f,
                0f, 1f, 0f,
                0f, 0f, 1f
        };
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mDrawable != null) {
            canvas.save();

            int w = getWidth();
            int h = getHeight();

            if (w > 0 && h > 0) {
                // For example, h=540 gives scale 0.5, so a 1920-unit width becomes 960 pixels.
                float scale = h * (1f / PANORAMA_VIEW_HEIGHT);

                int intrinsicW = mDrawable.getIntrinsicWidth();
                int intrinsicH = mDrawable.getIntrinsicHeight();

                if (intrinsicW > 0 && intrinsicH > 0) {
                    // Scroll one full panorama width every 40 seconds
                    long time = System.currentTimeMillis();
                    // This keeps time in 0..39999, so 2.5e-05*time grows from 0 to just under 1.
                    // Shifting a repeating texture by one full width looks the same, so the wrap
                    // back to 0 cannot be seen.
                    time %= 40000L;

                    mDrawMatrixValues[0] = (PANORAMA_WIDTH / intrinsicW) * scale;
                    mDrawMatrixValues[2] = -(2.5e-05f * time) * (PANORAMA_WIDTH * scale);
                    // One texture height maps to 512*scale pixels. Index 5 puts the top of the
                    // drawable 768*scale pixels above the bottom; for h=1080 the top is at y=312.
                    mDrawMatrixValues[4] = (PANORAMA_TEXTURE_HEIGHT / intrinsicH) * scale;
                    mDrawMatrixValues[5] = h - (float) Math.floor(PANORAMA_HEIGHT * scale);

                    mDrawMatrix.setValues(mDrawMatrixValues);
                    canvas.concat(mDrawMatrix);

                    float panoramaScaledWidth = PANORAMA_WIDTH * scale;
                    // Bounds are in texture units, and one texture width spans one scaled panorama
                    // width. The scroll shifts by up to one width, so the tiles span the view plus
                    // one: two for views up to one width, more for wider ones, e.g. w=5000 and
                    // width 1920 gives 1+ceil(5000/1920)=4 tiles.
                    int boundWidth = ((w > panoramaScaledWidth)
                            ? (1+ (int)Math.ceil(w / panoramaScaledWidth)) * intrinsicW
                            : intrinsicW * 2);
                    // 1.5 texture heights scale to 768*scale pixels, which matches the offset in
                    // index 5, so the drawing reaches the view's bottom. The lower third repeats
                    // the texture's clamped last row.
                    int boundHeight = (int)Math.ceil(1.5f * intrinsicH);
                    mDrawable.setBounds(0, 0, boundWidth, boundHeight);

                    mDrawable.draw(canvas);
                    canvas.restore();

                    // Each drawn frame asks for the next one, which keeps the scroll moving.
                    postInvalidateOnAnimation();
                }
            }
        }
   }
}
