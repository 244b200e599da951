package tv.fenlebex.widgets.VerticalViewPager;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PagerContainer extends FrameLayout implements VerticalViewPager.OnPageChangeListener {
    private VerticalViewPager viewPager;
    boolean scrolling = false;
    private Point center = new Point();
    private Point touchDown = new Point();

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With clipping off, pages outside the pager's bounds stay visible.
        setClipChildren(false);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onFinishInflate() {
        try {
            // The first child must be a VerticalViewPager. A missing child or a wrong type is
            // reported as IllegalStateException.
            viewPager = (VerticalViewPager) getChildAt(0);
            viewPager.setOnPageChangeListener(this);
        } catch (Exception e) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    public VerticalViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The centre is kept for remapping touches. super is not called.
        center.x = w / 2;
        center.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown.x = (int) ev.getX();
            touchDown.y = (int) ev.getY();
        }
        //We capture any touches not already handled by the ViewPager
        // to implement scrolling from a touch outside the pager bounds.
        if (center.y - touchDown.y < 0) {
            // The horizontal offset moves the touch-down point to the centre x. For example, a
            // touch at x 50 with centre 200 shifts by +150. The vertical offset likewise moves the
            // touch-down point to the centre y, whichever side the touch started on.
            ev.offsetLocation(center.x - touchDown.x, center.y - touchDown.y);
        } else {
            ev.offsetLocation(center.x - touchDown.x, center.y - touchDown.y);
        }
        return viewPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // Pages drawn outside the pager belong to this container, so it redraws on every scroll
        // step.
        if (scrolling) {
            //forces the container to redraw itself
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 0 is the idle scroll state
        scrolling = (state != 0);
    }

    @Override
    public void onPageSelected(int position) {
    }
}
