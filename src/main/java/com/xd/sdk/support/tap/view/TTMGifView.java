/*
 * Draws an animated GIF frame by frame with android.graphics.Movie. setMovieResource decodes a raw
 * resource, resets the start time, and asks for a new measure and a redraw. onMeasure sizes the
 * view to the movie's own width and height, within the parent's limits. onDraw picks the frame
 * from the uptime elapsed since the first draw. While the GIF has a duration and the view is
 * visible, onDraw keeps scheduling the next frame.
 */
package com.xd.sdk.support.tap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.xd.sdk.common.utils.XDLogger;

import java.io.InputStream;

/**
 * Plays a GIF resource in a loop while visible.
 */
public class TTMGifView extends View {
    private Movie movie;
    /**
     * Zero means the current movie has not been drawn yet; the first onDraw after a load stores
     * the uptime here.
     */
    private long movieStart;

    public TTMGifView(Context context) {
        super(context);
    }

    public TTMGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TTMGifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMovieResource(int resId) {
        try (InputStream in = getResources().openRawResource(resId)) {
            movie = Movie.decodeStream(in);
        } catch (Exception e) {
            XDLogger.e("TTMGifView: can't read the GIF: " + e.getMessage());
            movie = null;
        }
        // Reset so a newly set GIF starts from its first frame, not from the old one's clock.
        movieStart = 0;
        // The measured size depends on the movie, so a new layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize keeps the GIF size unless the spec forbids it: a 120×80 GIF under an AT_MOST
        // 100 width measures 100 wide, and an EXACTLY spec always wins.
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // Elapsed time wraps at the duration. With a 1000 ms GIF and 2500 ms elapsed, setTime(500)
        // shows the middle of the third loop.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        movie.draw(canvas, 0, 0);
        // A GIF of one frame has no duration and is drawn once.
        if (duration > 0 && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
