package cz.alvidor.fit.lagodali.xstitch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores touch swiping; the page changes only through setCurrentItem, e.g. from
 * the tabs.
 */
public class NonSwipableViewPager extends ViewPager
{
    public NonSwipableViewPager(Context context)
    {
        super(context);
    }

    public NonSwipableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Does not take touches from the pages, so their own views still get them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return false;
    }

    /**
     * Does not move the pages on a drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }
}
