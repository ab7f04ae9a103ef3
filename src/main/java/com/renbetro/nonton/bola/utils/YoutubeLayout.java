/*
 * Holds a header view above a bottom panel and lets the header be dragged or slid between the top
 * padding and the bottom of the layout. ViewDragHelper moves the header, and each move updates
 * headerTop and slideOffset (0 at top, 1 at bottom), scales the header toward its bottom-right
 * corner, fades the bottom panel and requests a layout that onLayout applies. Taps on the header
 * act on the player or web view, or slide the header back up. A horizontal fling at the bottom
 * position hides the layout.
 */
package com.renbetro.nonton.bola.utils;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.LinearLayoutCompat;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.UpdateMainActivityView;

import org.greenrobot.eventbus.EventBus;

public class YoutubeLayout extends LinearLayoutCompat {
    /**
     * A fling counts only when horizontal travel exceeds vertical travel, 100 px and a speed of
     * 100 px/s. It hides the layout only when bottomView alpha is 0, that is, slideOffset is 1.
     * Example: diffX -250, diffY 40 and velocityX -900 fade out to the left.
     */
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    if (bottomView.getAlpha() == 0) {
                        if (diffX > 0) {
                            hideWithAnimation(Techniques.FadeOutRight);
                        } else {
                            hideWithAnimation(Techniques.FadeOutLeft);
                        }
                    }
                    result = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    });
    private View headerView;
    private View bottomView;
    private WebView webView;
    /**
     * A sensitivity of 1f keeps ViewDragHelper's default touch slop.
     */
    private final ViewDragHelper dragHelper = ViewDragHelper.create(this, 1f,
            new DragCallback());
    private float touchDownY;
    private float touchDownX;
    private PlayerView playerView;
    /**
     * The header's current top in pixels, written by the drag callback and read by onLayout.
     */
    private int headerTop;
    private int slideRange;
    /**
     * headerTop divided by slideRange: 0 with the header at top and 1 at the bottom bound.
     */
    private float slideOffset;

    public YoutubeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YoutubeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void hideWithAnimation(Techniques anim) {
        // once swiped away, stop playback and hide the whole layout
        YoYo.with(anim).duration(150L).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // With a player attached, it is stopped and released. Otherwise the web view is
                // paused, its timers are paused, and its history and cache are cleared.
                if (playerView.getPlayer() != null) {
                    playerView.getPlayer().setPlayWhenReady(false);
                    playerView.getPlayer().stop();
                    playerView.getPlayer().release();
                } else {
                    webView.onPause();
                    webView.pauseTimers();
                    webView.clearHistory();
                    webView.clearCache(true);
                }
                setVisibility(View.INVISIBLE);
                // State 4 is posted after the layout is already invisible.
                EventBus.getDefault().post(new UpdateMainActivityView(4));
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        }).playOn(this);
    }

    /**
     * x and y are relative to this layout; adding the layout's screen position makes them
     * comparable with the view's screen bounds, with the right and bottom edges excluded.
     */
    private boolean isTouchInside(View view, int x, int y) {
        final int[] viewLoc = new int[2];
        view.getLocationOnScreen(viewLoc);
        final int[] layoutLoc = new int[2];
        getLocationOnScreen(layoutLoc);
        final int pointerX = layoutLoc[0] + x;
        final int pointerY = layoutLoc[1] + y;

        return pointerX >= viewLoc[0] && pointerX < viewLoc[0] + view.getWidth() &&
                pointerY >= viewLoc[1] && pointerY < viewLoc[1] + view.getHeight();
    }

    private void slideTo(float slideOffset) {
        final int topBound = getPaddingTop();
        // With paddingTop 0 and slideRange 700, offset 1 gives y 700 and offset 0 gives y 0.
        // smoothSlideViewTo only starts the slide, and computeScroll advances it.
        final int y = (int) (topBound + slideOffset * slideRange);

        if (dragHelper.smoothSlideViewTo(headerView, headerView.getLeft(), y)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        EventBus.getDefault().post(new UpdateMainActivityView(3));
    }

    @Override
    public void computeScroll() {
        // Each frame moves the header one step, which fires onViewPositionChanged, until settling
        // ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }


    public View getBottomView() {
        return bottomView;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void collapse() {
        slideTo(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        webView = findViewById(R.id.webView);
        headerView = findViewById(R.id.headerView);
        bottomView = findViewById(R.id.bottomView);
        playerView = findViewById(R.id.playerView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();
        boolean interceptTap = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = x;
                touchDownY = y;
                // Intercepting a down on the header routes the rest of the gesture here even when
                // a child would handle it.
                interceptTap = dragHelper.isViewUnder(headerView, (int) x, (int) y);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float adx = Math.abs(x - touchDownX);
                final float ady = Math.abs(y - touchDownY);
                final int slop = dragHelper.getTouchSlop();
                // A move that passes the slop vertically but drifts more horizontally cancels any
                // drag and leaves the events to the children.
                if (ady > slop && adx > ady) {
                    dragHelper.abort();
                    return false;
                }
            }
        }

        return dragHelper.shouldInterceptTouchEvent(ev) || interceptTap;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputed on every layout as total height minus header height, for example 1000 - 300 =
        // 700.
        slideRange = getHeight() - headerView.getHeight();

        // Both children are placed by hand from headerTop rather than by LinearLayoutCompat, so
        // the bottom view always starts right under the header and moves with it.
        headerView.layout(
                0,
                headerTop,
                r,
                headerTop + headerView.getMeasuredHeight());

        bottomView.layout(
                0,
                headerTop + headerView.getMeasuredHeight(),
                r,
                headerTop + b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Every event reaches the drag helper first, so an active drag keeps following the
        // pointer.
        dragHelper.processTouchEvent(ev);

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        boolean isHeaderViewUnder = dragHelper.isViewUnder(headerView, (int) x, (int) y);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = x;
                touchDownY = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                final float dx = x - touchDownX;
                final float dy = y - touchDownY;
                final int slop = dragHelper.getTouchSlop();
                // A tap is an up within the slop radius of the down point while over the header.
                // At offset 0 it clicks the player's logTxt view, or reloads the current URL and
                // resumes the web view; at any other offset it slides back to offset 0.
                if (dx * dx + dy * dy < slop * slop && isHeaderViewUnder) {
                    if (slideOffset == 0) {
                        if (playerView.getVisibility() == View.VISIBLE && playerView.getPlayer() != null) {
                            playerView.findViewById(R.id.logTxt).performClick();
                        } else if (webView.getVisibility() == View.VISIBLE && webView.getUrl() != null) {
                            webView.loadUrl(webView.getUrl());
                            webView.onResume();
                            webView.resumeTimers();
                        }
                    } else {
                        collapse();
                    }
                }
                break;
            }
        }
        // The gesture detector also sees every event, which is how flings reach onFling.
        gestureDetector.onTouchEvent(ev);
        // && binds tighter than ||, so the event is consumed when it lands on the header or
        // anywhere inside the bottom view.
        return isHeaderViewUnder && isTouchInside(headerView, (int) x, (int) y) || isTouchInside(bottomView, (int) x, (int) y);
    }

    public void expand() {
        slideTo(1);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int topBound = getPaddingTop();
            // The lower bound keeps the whole header plus its bottom padding on screen; with
            // height 1000, header 300 and padding 0, tops range from paddingTop to 700.
            final int bottomBound = getHeight() - headerView.getHeight() - headerView.getPaddingBottom();
            return Math.min(Math.max(top, topBound), bottomBound);
        }

        @Override
        public boolean tryCaptureView(View v, int id) {
            // Only the header can be captured, so touches on the bottom view never start a drag.
            return (v == headerView);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return slideRange;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int top = getPaddingTop();

            // A downward release, or a release at rest past the midpoint, settles at the bottom;
            // an upward fling returns to the top. Example: slideOffset 0.6 with yvel 0 goes down.
            if (yvel > 0 || (yvel == 0 && slideOffset > 0.5f)) {
                top += slideRange;
            }
            EventBus.getDefault().post(new UpdateMainActivityView(3));
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top);
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            headerTop = top;
            // With slideRange 700 and top 350, slideOffset is 0.5, giving a header scale of 0.75
            // and a bottom alpha of 0.5; at the bottom the header is half size and the panel fully
            // transparent.
            slideOffset = (float) headerTop / slideRange;
            headerView.setPivotX(headerView.getWidth());
            headerView.setPivotY(headerView.getHeight());
            headerView.setScaleX(1 - slideOffset / 2);
            headerView.setScaleY(1 - slideOffset / 2);
            bottomView.setAlpha(1 - slideOffset);
            // requestLayout makes onLayout move both children to the new headerTop.
            requestLayout();
        }
    }
}
