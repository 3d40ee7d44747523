package com.briderio.container;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.briderio.container.general.NativeCalls;

/**
 * Keyboard height is taken into account when possible.
 */
public class KeyboardHeightHelper {

    /**
     * @param activity The parent activity
     */
    public static void enable(Activity activity) {
        // The instance stays alive through the layout listener registered in the constructor.
        new KeyboardHeightHelper(activity);
    }

    private View contentView_;
    private int priorVisibleHeight_;

    private KeyboardHeightHelper(Activity activity) {
        FrameLayout contentArea = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the view that gets shifted and resized.
        contentView_ = contentArea.getChildAt(0);
        ViewTreeObserver vto = contentView_.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                panAsNeeded();
            }
        });
    }

    private void panAsNeeded() {
        int currentVisibleHeight = visibleHeight();
        // Runs on every global layout. Work is done only when the visible height changed.
        if (currentVisibleHeight != priorVisibleHeight_) {
            int rootViewHeight = contentView_.getRootView().getHeight();

            int heightDiffMeta = rootViewHeight - currentVisibleHeight;
            // The keyboard counts as shown when more than a quarter of the root is hidden, e.g.
            // root 2000, visible 1400 gives 600 > 500.
            if (heightDiffMeta > rootViewHeight / 4) {
                // Converts viewport units to pixels, e.g. root 2000 and viewport 800 give 2.5.
                float adjustmentFactor = rootViewHeight / (float)viewPortHeight();

                // Keyboard is showing: Move up if necessary
                int focusElementTop = this.focusElementTop(adjustmentFactor);
                this.focusElementBottom(adjustmentFactor);
                // Positive only when the visible area shrank since the previous layout.
                int distToBottom = priorVisibleHeight_ - currentVisibleHeight;
                if (distToBottom > 0) {
                    // The shift is capped at the focused element's top so it never moves above the
                    // screen, e.g. shrink 600 and top 400 give 400.
                    int shiftAmount = distToBottom <= focusElementTop ? distToBottom : focusElementTop;
                    contentView_.setY(-shiftAmount);
                    ViewGroup.LayoutParams params = contentView_.getLayoutParams();
                    params.height = NativeCalls.lastHeight;
                    contentView_.setLayoutParams(params);
                    contentView_.forceLayout();
                    contentView_.requestLayout();
                }
            } else {
                // Activity panned as needed. Reset panned value
                if(NativeCalls.lastHeight != ViewGroup.LayoutParams.MATCH_PARENT){
                    ViewGroup.LayoutParams params = contentView_.getLayoutParams();
                    params.height = NativeCalls.lastHeight;
                    contentView_.setY(0);
                    contentView_.setLayoutParams(params);
                    contentView_.forceLayout();
                    contentView_.requestLayout();
                }
                else{
                    contentView_.setY(0);
                }
            }
            // Stored as the baseline for the next layout comparison.
            priorVisibleHeight_ = currentVisibleHeight;
        }
    }

    /**
     * Shortcut for getting the visible window height
     *
     * @return visible windows height
     */
    private int visibleHeight() {
        Rect r = new Rect();
        contentView_.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    /**
     * Getter for the viewport
     * @return the viewport
     */
    private int viewPortHeight() {
        return NativeCalls.viewPortHeight;
    }

    /**
     * Top of the current focused element
     * @param adjustmentFactor Factor for the viewport factor
     * @return Adjusted top of the focused element
     */
    private int focusElementTop(float adjustmentFactor) {
        return (int)(adjustmentFactor * NativeCalls.focusElementTop);
    }

    /**
     * Bottom of the current focused element
     * @param adjustmentFactor Factor for the viewport factor
     * @return Adjusted bottom of the focused element
     */
    private int focusElementBottom(float adjustmentFactor) {
        return (int)(adjustmentFactor * NativeCalls.focusElementBottom);
    }
}
