/*
 * Resizes the first child of a content frame to the part of the window that is still visible, so
 * the content shrinks when something such as a soft keyboard covers the bottom. Each
 * assistActivity call builds an instance whose constructor registers a global layout listener on
 * that child. On every layout pass, possiblyResizeChildOfContent compares the visible display
 * frame height with the last one seen and rewrites the child's layout height. No reference to the
 * instance is stored; the registered listener is what keeps it reachable.
 */
package com.xd.sdk.support.tap.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }
    public static void assistActivity(FrameLayout activity) {
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with a nonzero visible height always resizes.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {

        //noinspection ConstantConditions
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The frame must already hold a child at index 0, or the listener registration below has
        // nothing to attach to.
        mChildOfContent = content.getChildAt(0);


        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
                });
        // The cast needs the child's params to be FrameLayout.LayoutParams, which a FrameLayout
        // parent provides.
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }
    private AndroidBug5497Workaround(FrameLayout content) {

        mChildOfContent = content.getChildAt(0);

        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        possiblyResizeChildOfContent();
                    }
                });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {

        int usableHeightNow = computeUsableHeight();
        // Only a change of the visible height resizes; a layout pass with the same height would
        // otherwise request the next one forever.
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        int defaultHeight = mChildOfContent.getRootView().getHeight();
        int difference = defaultHeight - usableHeightNow;

        // A gap larger than a quarter of the root is taken as something covering the window. For
        // example, root 2000 and visible 1200 give a gap of 800, which exceeds 500, so the height
        // becomes 1200. Visible 1900 gives a gap of 100, so the height goes back to the full 2000.
        if (difference > defaultHeight / 4) {
            frameLayoutParams.height = defaultHeight - difference;
        } else {
            frameLayoutParams.height = defaultHeight;
        }

        mChildOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);

        // Height of the window's visible frame; the top inset is excluded as well as the bottom.
        return (r.bottom - r.top);
    }
}
