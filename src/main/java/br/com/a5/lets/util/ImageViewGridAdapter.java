/*
 * A cell is built once per recycled view and then only refilled: its image url comes from the
 * item, and its background comes from whether selected contains that item. The test therefore
 * relies on the models' equals. Both lists are the caller's, not copies, so a change to selected
 * shows once the grid redraws.
 */
package br.com.a5.lets.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import br.com.a5.lets.R;
import br.com.a5.lets.model.ColorModel;
import br.com.a5.lets.model.PrintModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.widget.NetworkImageView;

import java.util.List;

/**
 * Swatch grid of the filter screen, for prints or colours. Each cell is a padded image whose
 * background shows through as a frame: lets_color when the item is selected, transparent
 * otherwise. The screen's click handler recolours the cell the same way.
 */
public class ImageViewGridAdapter extends BaseAdapter {

    /**
     * Cell height in dp, turned into pixels with the display density when the cell is built, e.g.
     * 56 × 2.0 = 112 px.
     */
    private static final int CELL_SIZE_DP = 56;
    /**
     * Padding on each side that lets the background show as a frame, e.g. 4 × 1.5 = 6 px at
     * density 1.5.
     */
    private static final int FRAME_DP = 4;

    private final Context context;
    private final List<?> items;
    private final List<?> selected;

    public ImageViewGridAdapter(Context context, List<?> items, List<?> selected) {
        this.context = context;
        this.items = items;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView was built here before, so it already has its size and padding.
        NetworkImageView cell = (NetworkImageView) convertView;
        if (cell == null) {
            float density = context.getResources().getDisplayMetrics().density;
            int frame = (int) (FRAME_DP * density);
            cell = new NetworkImageView(context);
            // Width fills the grid column; the height is fixed.
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (CELL_SIZE_DP * density)));
            cell.setPadding(frame, frame, frame, frame);
        }
        Object item = items.get(position);
        String icon;
        // Colours use icon and fall back to iconImage when icon is null; any item that is not a
        // ColorModel is read as a PrintModel.
        if (item instanceof ColorModel) {
            ColorModel color = (ColorModel) item;
            icon = color.icon != null ? color.icon : color.iconImage;
        } else {
            icon = ((PrintModel) item).icon;
        }
        cell.setImageUrl(icon, VolleyRequestFacade.getImageLoader());
        // Set on every call, since a recycled cell still carries the colour of the item it showed
        // before.
        cell.setBackgroundColor(context.getResources().getColor(
                selected.contains(item) ? R.color.lets_color : android.R.color.transparent));
        return cell;
    }
}
