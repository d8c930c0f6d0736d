/*
 * Reveals the menu children by scrolling the row's own content horizontally rather than by moving
 * any child. onInterceptTouchEvent takes a gesture from the children once it turns into a
 * horizontal swipe. onTouchEvent then drags the scroll between 0 and the summed menu width, and on
 * release animates the settle through the OverScroller, which computeScroll drives. downX, downY,
 * lastX and isSwiping carry one gesture from its down event to its up or cancel.
 */
package com.fenmelio.chatmeydanim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * A row whose first child is the content, as wide as the row, and whose following children are
 * menu buttons laid out beyond its right edge, as high as the content. Swiping left reveals the
 * buttons; on release the row settles open or closed, whichever is nearer.
 */
public class SwipeMenuLayout extends ViewGroup {

    private final int touchSlop;
    private final OverScroller scroller;
    private boolean swipeEnable = true;
    private boolean isSwiping;
    private float downX;
    private float downY;
    private float lastX;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new OverScroller(context);
    }

    /**
     * Turns the swipe on or off; a (re)bound row starts closed either way.
     */
    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
        // The running settle is stopped first, so it cannot move the row again after the reset to
        // closed.
        scroller.abortAnimation();
        scrollTo(0, 0);
    }

    private int getMenuWidth() {
        int width = 0;
        // Index 0 is the content and is skipped; two 80-pixel buttons give 160, the furthest the
        // row can scroll.
        for (int i = 1; i < getChildCount(); i++) {
            width += getChildAt(i).getMeasuredWidth();
        }
        return width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        // The row takes the content's size unless the parent's spec caps or fixes it.
        int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // The content is measured again at exactly the row's size, so it fills the row even when
        // the spec changed its size.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            // With an unspecified parent spec and no padding, a fixed layout width is measured
            // exactly and other widths unbounded; the height is always the row's.
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
                    menu.getLayoutParams().width), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        getChildAt(0).layout(0, 0, width, height);
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            // Buttons sit one after another from the row's right edge: in a 400-pixel row, buttons
            // 80 and 120 wide span 400 to 480 and 480 to 600.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
            width += menu.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down is recorded but not taken, so taps still reach the children; the gesture is
            // taken only once startSwipe accepts a move.
            down(ev);
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                // When swiping is off, a down reaching the row itself is not claimed, so the rest
                // of that gesture is not sent here.
                return swipeEnable;
            case MotionEvent.ACTION_MOVE:
                if (isSwiping || startSwipe(ev)) {
                    // Moving the finger left raises the scroll: scroll 0, lastX 300 and a move to
                    // 260 give 40, then the value is clamped to 0 through the menu width.
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isSwiping) {
                    isSwiping = false;
                    // The nearer end wins: with a 160-pixel menu, scroll 90 opens to 160, while
                    // scroll 80 closes to 0.
                    int target = getScrollX() > getMenuWidth() / 2 ? getMenuWidth() : 0;
                    scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
                    // The invalidate leads to computeScroll, which steps the animation frame by
                    // frame.
                    invalidate();
                }
                break;
        }
        return true;
    }

    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        lastX = downX;
        isSwiping = false;
        // A new down stops any settle, so the row stays where the finger caught it.
        scroller.abortAnimation();
    }

    /** A horizontal move past the touch slop starts the swipe and keeps the list from scrolling. */
    private boolean startSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // The move must also be larger horizontally than vertically, and once isSwiping is set,
        // later calls return true without checking again.
        if (swipeEnable && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            isSwiping = true;
            lastX = ev.getX();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return isSwiping;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Posting another invalidate keeps computeScroll running until the scroller reports it
            // is finished.
            postInvalidate();
        }
    }
}
