/*
 * Handles a child tap in the drawer: it finds the group name by position, and builds the url key
 * from that name and the child position. It puts the url and the child's name into an intent for
 * the details screen, starts that screen, then closes the drawer. The lists and maps are the
 * caller's and are read at tap time, so they must line up with what the drawer adapter shows.
 */
package br.com.a5.lets.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ExpandableListView;

import br.com.a5.lets.R;
import br.com.a5.lets.ui.CategoryDetailsActivity;

import java.util.List;
import java.util.Map;

/**
 * Opens the tapped drawer category. Its url is keyed as "group--index" in categoryUrls.
 */
public class OnCategorySelectedListener implements ExpandableListView.OnChildClickListener {

    private final List<String> groups;
    private final Map<String, List<String>> children;
    private final Map<String, String> categoryUrls;
    private final Activity activity;

    public OnCategorySelectedListener(List<String> groups, Map<String, List<String>> children,
                                      Map<String, String> categoryUrls, Activity activity) {
        this.groups = groups;
        this.children = children;
        this.categoryUrls = categoryUrls;
        this.activity = activity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        String group = groups.get(groupPosition);
        Intent intent = new Intent(activity, CategoryDetailsActivity.class);
        // E.g. child 2 of group "Shoes" looks up "Shoes--2"; a key that is not in the map puts a
        // null extra.
        intent.putExtra("CATEGORY_KEY", categoryUrls.get(group + "--" + childPosition));
        intent.putExtra("PRESENTATION_NAME", children.get(group).get(childPosition));
        activity.startActivity(intent);

        ((DrawerLayout) activity.findViewById(R.id.drawer_categories)).closeDrawers();
        // True tells the list the click is handled.
        return true;
    }
}
