/*
 * Lets the user drag and pinch-zoom an ImageView. The constructor registers this object as the
 * view's touch listener and creates a ScaleGestureDetector when a context is given. Each touch
 * event goes to the detector first, and then handleTouch records the finger-to-view offset on
 * down. On move it repositions the view if no pinch is in progress and isOutOfBounds accepts the
 * new spot. ScaleListener multiplies a running scale, clamps it to 0.1–10 and applies it to both
 * axes. release clears the detector, after which onTouch ignores events but still returns true.
 */
package app.pdf.view.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import static app.preferences.UiUtils.logDebug;
import static app.preferences.UiUtils.logError;

@SuppressLint("ClickableViewAccessibility")
class TouchZoomListener implements View.OnTouchListener {
    private final String TAG = TouchZoomListener.class.getSimpleName();
    private Context context;
    private ScaleGestureDetector detector;
    private int viewWidth;
    private int viewHeight;
    /**
     * The view position minus the raw finger position, captured on ACTION_DOWN, so the view keeps
     * its grab point while it follows the finger.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    private float scale = 1;
    private ImageView imageView;

    TouchZoomListener(Context ctx, ImageView imageView) {
        this.context = ctx;
        this.imageView = imageView;
        this.imageView.setOnTouchListener(this);
        if (context != null) {
            detector = new ScaleGestureDetector(context, new ScaleListener());
        }
    }

    /**
     * Read on every event, so the bounds follow layout changes. The size is the unscaled one,
     * because getWidth ignores setScaleX.
     */
    private void updateSize(View v) {
        viewWidth = v.getWidth();
        viewHeight = v.getHeight();
        logDebug(TAG, "handleEvent " + viewWidth + " " + viewHeight);
    }

    /**
     * The parameter named y is applied to x() and x to y(). handleTouch passes the horizontal
     * value first, so it ends up on x. Duration 0 makes the move immediate.
     */
    private void moveView(View v, float y, float x) {
        final ViewPropertyAnimator animator = v.animate();
        if (animator != null) {
            animator.x(y).y(x).setDuration(0).start();
        }
    }

    private void handleTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                //when pressing down get the coordinates of the view and finger
                float x = v.getX();
                float y = v.getY();
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                //find the difference between view and finger coordinates
                dragOffsetX = x - rawX;
                dragOffsetY = y - rawY;
                break;
            case MotionEvent.ACTION_MOVE:
                //set x,y offset and update coordinates if not out of the scaled views size
                final float newX = event.getRawX() + dragOffsetX;
                final float newY = event.getRawY() + dragOffsetY;
                // Drag moves are skipped during a pinch, so zooming does not also shift the view.
                if (!detector.isInProgress()) {
                    final boolean outOfBounds = isOutOfBounds(newX, newY);
                    if (!outOfBounds) {
                        moveView(v, newX, newY);
                    }
                }
                break;
        }
    }

    /**
     * The allowed range is ±(width−150) horizontally and ±(height−100) vertically. For a view 1080
     * wide, x may run from -930 to 930, and a move that would leave this range is dropped.
     */
    private boolean isOutOfBounds(float x, float y) {
        boolean result = false;
        final int mW = 150;
        final int mH = 100;
        final int bW = viewWidth - mW;
        final int bH = viewHeight - mH;
        if (x < 0) {
            if (x < -bW) {
                result = true;
            }
        } else if (x > bW) {
            result = true;
        }
        if (y < 0) {
            if (y < -bH) {
                result = true;
            }
        } else if (y > bH) {
            result = true;
        }
        return result;
    }

    /**
     * Clears the detector, so the listener still attached to the view stops handling gestures.
     */
    public void release() {
        detector = null;
        imageView = null;
        context = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == null || event == null) {
            return false;
        }
        if (detector != null) {
            try {
                detector.onTouchEvent(event);
            } catch (Exception e) {
                logError(TAG, "ko " + e);
                return false;
            }
            updateSize(v);
            handleTouch(v, event);
        }
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            logDebug(TAG, "onScale");
            // The scale builds up over gestures. Example: 2 × 1.5 gives 3, while 8 × 1.5 gives 12,
            // which the next line clamps to 10.
            scale *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            scale = Math.max(0.1f, Math.min(scale, 10.0f));
            if (imageView != null) {
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
            }
            return true;
        }
    }
}
