/*
 * Layout holding a base image and a slide image, whose size and position are set by hand. The
 * slide is centred on a given point and sized in three steps from the AppState radius level. The
 * step size is one seventh of the measured height and is recomputed on each measure. A pinch
 * gesture, fed in through setGestureDetector, moves the level up or down one step when the pinch
 * ends. Each size or position change lays out the slide image directly, and onLayout applies the
 * stored bounds again after the normal layout pass.
 */
package com.milatra.www.mrchemistry.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.R;

import pl.droidsonroids.gif.GifImageView;

public class SwiSquareLayout extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private GifImageView baseImage;
    private GifImageView slideImage;

    private int slideSize = 0;
    private int slideX = 0;
    private int slideY = 0;

    private ScaleGestureDetector gestureDetector;
    private float previousSpan = 0;
    private float currentSpan = 0;

    private double baseSize = 60.0;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        baseImage = (GifImageView) findViewById(R.id.imgvBasePhoto);
        slideImage = (GifImageView) findViewById(R.id.imgvSlidePhoto);
    }

    public SwiSquareLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        gestureDetector = new ScaleGestureDetector(ctx, this);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Applied after super.onLayout, so the stored bounds override the place the normal layout
        // pass gave the slide image.
        slideImage.layout(slideX, slideY, slideX + slideSize, slideY + slideSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Integer division: a height of 700 gives 100, so the three sizes are 100, 150 and 200; a
        // height of 706 also gives 100.
        baseSize = getMeasuredHeight() / 7;

        // Slide size level: 0 small, 1 medium, 2 large
        switch (AppState.getRadius()) {
            case 0:
                slideSize = (int)baseSize;
                break;
            case 1:
                slideSize = (int)(baseSize * 1.5);
                break;
            case 2:
                slideSize = (int)(baseSize * 2);
                break;
            // Any other radius value keeps the previous slideSize.
            default:
                break;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Each scale event overwrites these, so only the spans of the last event reach onScaleEnd.
        previousSpan = detector.getPreviousSpan();
        currentSpan = detector.getCurrentSpan();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Only the last event's spans are compared, not the pinch's start and end; equal spans
        // change nothing.
        if (currentSpan > previousSpan) {
            enlargeSlide();
        } else if (previousSpan > currentSpan) {
            shrinkSlide();
        }
    }

    public void enlargeSlide() {
        // Radius 0 steps to 1 and any other value to 2, so enlarging at 2 stays at 2. slideX and
        // slideY are kept, so the top-left corner stays fixed while the size grows.
        if(AppState.getRadius() == 0) {
            slideSize = (int)(baseSize * 1.5);
            AppState.setRadius(1);
        } else {
            slideSize = (int)(baseSize * 2);
            AppState.setRadius(2);
        }

        slideImage.layout(slideX, slideY, slideX + slideSize, slideY + slideSize);
    }

    public void shrinkSlide() {
        // Radius 2 steps to 1 and any other value to 0, so shrinking at 0 stays at 0.
        if(AppState.getRadius() == 2) {
            slideSize = (int)(baseSize * 1.5);
            AppState.setRadius(1);
        } else {
            slideSize = (int)baseSize;
            AppState.setRadius(0);
        }

        slideImage.layout(slideX, slideY, slideX + slideSize, slideY + slideSize);
    }

    public int getSlideSize() {
        return slideSize;
    }

    public void setSlidePosition(int x, int y) {
        // Centres the slide using the current size: with slideSize 150, the point (400, 300) gives
        // bounds from (325, 225) to (475, 375). A later size change keeps this top-left corner,
        // not the centre.
        slideX = x - (slideSize / 2);
        slideY = y - (slideSize / 2);

        slideImage.layout(slideX, slideY, slideX + slideSize, slideY + slideSize);
    }

    public void setGestureDetector(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
    }

    public void setImgvBasePhoto(int resourceId) {
        baseImage.setImageResource(resourceId);
    }

    public void setSlidePhotoVisibility(boolean visible) {
        if(visible) {
            slideImage.setVisibility(VISIBLE);
        } else {
            slideImage.setVisibility(GONE);
        }
    }

}
