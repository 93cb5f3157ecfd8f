/*
 * Takes the titles once from the map's keys when built and keeps only that copy, so later changes
 * to the map do not show up and its values are never read here. Each row shows the title at its
 * position, reusing a recycled row when the list offers one.
 */
package br.com.a5.lets.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Action-bar list of campaigns: one row per title (the map's keys, in map order).
 */
public class CampaignSpinnerAdapter extends BaseAdapter {

    private final List<String> titles;

    public CampaignSpinnerAdapter(Map<String, String> campaigns) {
        // Copying the key set fixes the order that getItem indexes by position; an empty map gives
        // no rows.
        titles = new ArrayList<String>(campaigns.keySet());
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public String getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is already the inflated TextView, so only its text changes.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) convertView).setText(getItem(position));
        return convertView;
    }
}
