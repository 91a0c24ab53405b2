/*
 * Serves a ViewPager a fixed set of pages described by two parallel arrays of layout and title
 * resources. It records each live page view by position so code holding the adapter can reach
 * controls inside a page.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;

/**
 * Pager of fixed pages, each inflated from its layout when shown (views.get(i) is null until then)
 */
public class PagesAdapter extends PagerAdapter {
    public HashMap<Integer, View> views = new HashMap<>();
    private final Context context;
    private final int[] layouts, titles;

    /**
     * The constructor is package-private, so pages are declared by subclasses in this package.
     * titles needs at least as many entries as layouts, because the count comes from layouts.
     */
    PagesAdapter(Context context, int[] layouts, int[] titles) {
        this.context = context;
        this.layouts = layouts;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titles[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(layouts[position], container, false);
        container.addView(page);
        views.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Dropping the entry keeps the map in step with the pages the pager still holds.
        views.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key object.
        return view == object;
    }
}
