package cz.alvidor.fit.lagodali.xstitch.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments shown as pages of a tabbed ViewPager. The hosting pager calls onShow when
 * the page is selected and onHide while it is scrolled away; the new-pattern wizard also calls
 * onCancel on every page when the user cancels the color work. The default bodies do nothing.
 */
public abstract class TabBaseFragment extends Fragment
{
    /**
     * Title of the page; the new-pattern wizard shows it as the activity title when the page is
     * selected. It stays null until a subclass sets it.
     */
    private String title;

    /**
     * Implemented by the parent of the pages, which allows or blocks changing the page.
     */
    public interface OnPageSwipeListener
    {
        /**
         * @param isOnBorder true while the page's values are in range, so the user may move to
         *                   another page; false blocks changing the page
         */
        void onPageSwipeStateChanged(boolean isOnBorder);
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Called when the page becomes the selected page of the pager.
     */
    public void onShow()
    {
    }

    /**
     * Called while the pager scrolls, for the page at the left of the visible edge.
     */
    public void onHide()
    {
    }

    /**
     * Called when the running color work is cancelled.
     */
    public void onCancel()
    {
    }
}
