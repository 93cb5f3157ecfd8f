/*
 * Builds each page when the pager asks for it: a FrameLayout holding one NetworkImageView loaded
 * through the shared Volley image loader. destroyItem removes that same FrameLayout, and
 * isViewFromObject compares by identity because the page view is itself the key object. pageWidth
 * applies to every position and defaults to a whole page; set lower, the pager fits several
 * swatches on screen at once.
 */
package br.com.a5.lets.util;

import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.widget.NetworkImageView;

import java.util.List;

/**
 * Colour swatches of a product cell, one page per swatch url. Each page takes pageWidth of the
 * pager and centres a swatch of the pager item size, leaving the item spacing on each side.
 */
public class CategoryDetailsColorAdapter extends PagerAdapter {

    private final List<String> colors;
    private final BaseActivity context;
    private final int itemSize;
    private final int itemSpacing;
    /**
     * Fraction of the pager width each page takes: 1 shows one swatch at a time, 0.25 shows four.
     */
    private float pageWidth = 1f;

    public CategoryDetailsColorAdapter(List<String> colors, BaseActivity context) {
        this.colors = colors;
        this.context = context;
        Resources resources = context.getResources();
        itemSize = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_pager_item_size);
        itemSpacing = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_pager_item_spacing);
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager then never calls instantiateItem.
        return colors != null ? colors.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NetworkImageView swatch = new NetworkImageView(context);
        swatch.setImageUrl(colors.get(position), VolleyRequestFacade.getImageLoader());
        // A square of itemSize pixels centred in the page; the margins add itemSpacing on each
        // side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemSize, itemSize, Gravity.CENTER);
        params.setMargins(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
        FrameLayout page = new FrameLayout(context);
        page.addView(swatch, params);
        // The page is attached to the container here, before it is returned as the page's key
        // object.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is enough to match them.
        return view == object;
    }
}
