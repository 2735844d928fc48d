/*
 * Makes one image view an editable sticker whose position, size and angle live in the view's own
 * translation, scale and rotation. Each touch-down picks a mode and records the starting transform
 * and the handle's offset. Each move then rebuilds the transform from those start values plus the
 * finger's total travel, so rounding never builds up across moves. setControlsVisibility both
 * redraws the view and switches touch handling on or off.
 */
package it.priritor.cregrest.Stickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A sticker on the postcard. While it is enabled and its controls are shown, a finger drags it, the
 * handle at its bottom-right corner resizes and rotates it, and the control at its top-left corner
 * removes it from its parent. The border and both controls are drawn only while the controls are
 * shown; a new sticker shows them. Disabled, it ignores touches and stays put.
 */
public class StickerImageView extends ImageView {
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_RESIZE = 2;

    /**
     * The control size is 24 dp, and half of it is the padding, so the border and controls are
     * drawn in the padding around the image.
     */
    private final float controlSize;
    private final Paint borderPaint = new Paint();
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean controlsVisible = true;
    private int mode = MODE_NONE;
    // where the gesture started: the raw pointer, the sticker's transform, and the handle's offset
    // from the sticker's centre as drawn on the parent
    private float downX, downY, startTranslationX, startTranslationY, startScale, startRotation;
    private final float[] handleVector = new float[2];

    public StickerImageView(Context context) {
        super(context);
        controlSize = 24 * getResources().getDisplayMetrics().density;
        int padding = (int) (controlSize / 2);
        setPadding(padding, padding, padding, padding);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.RED);
        handlePaint.setColor(Color.BLUE);
    }

    public void setControlsVisibility(boolean visibility) {
        controlsVisible = visibility;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (controlsVisible) {
            float radius = controlSize / 2;
            // The border runs through the centres of both controls, inset by their radius.
            canvas.drawRect(radius, radius, getWidth() - radius, getHeight() - radius, borderPaint);
            canvas.drawCircle(radius, radius, radius, deletePaint);
            canvas.drawCircle(getWidth() - radius, getHeight() - radius, radius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to the views beneath, so hidden controls mean a sticker
        // that stays put.
        if (!isEnabled() || !controlsVisible) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The delete check comes first, so a touch on the top-left corner never starts a
                // drag.
                if (isOnControl(event, 0, 0)) {
                    ((ViewGroup) getParent()).removeView(this);
                    return true;
                }
                mode = isOnControl(event, getWidth(), getHeight()) ? MODE_RESIZE : MODE_DRAG;
                downX = event.getRawX();
                downY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                startScale = getScaleX();
                startRotation = getRotation();
                // Mapping the offset through the view's matrix applies its scale and rotation but
                // not its translation, which gives the handle's direction on the parent. For
                // example, at scale 1 and no rotation, a touch 40 px right of and below the centre
                // stays (40, 40).
                handleVector[0] = event.getX() - getWidth() / 2f;
                handleVector[1] = event.getY() - getHeight() / 2f;
                getMatrix().mapVectors(handleVector);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the view itself moves and turns under
                // the finger, which would skew local ones.
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (mode == MODE_DRAG) {
                    setTranslationX(startTranslationX + dx);
                    setTranslationY(startTranslationY + dy);
                } else if (mode == MODE_RESIZE) {
                    float x = handleVector[0] + dx;
                    float y = handleVector[1] + dy;
                    // Example: a handle at (50, 50) moved by (50, -50) ends at (100, 0). The scale
                    // grows by 100 / 70.7, about 1.41, and the rotation changes by 0° - 45° =
                    // -45°.
                    float scale = startScale * (float) (Math.hypot(x, y) / Math.hypot(handleVector[0], handleVector[1]));
                    setScaleX(scale);
                    setScaleY(scale);
                    setRotation(startRotation + (float) Math.toDegrees(
                            Math.atan2(y, x) - Math.atan2(handleVector[1], handleVector[0])));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any later moves do nothing until the next down picks a mode.
                mode = MODE_NONE;
                return true;
        }
        return true;
    }

    private boolean isOnControl(MotionEvent event, float cornerX, float cornerY) {
        // The hit area is a square reaching controlSize each way from the corner, twice the drawn
        // radius.
        return Math.abs(event.getX() - cornerX) <= controlSize && Math.abs(event.getY() - cornerY) <= controlSize;
    }
}
