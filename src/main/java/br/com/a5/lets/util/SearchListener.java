package br.com.a5.lets.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;

import br.com.a5.lets.ui.SearchActivity;

/**
 * Opens SearchActivity for a submitted query. Returning true keeps SearchView from also firing
 * its own ACTION_SEARCH intent.
 */
public class SearchListener implements SearchView.OnQueryTextListener {

    private final Context context;

    public SearchListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.trim().isEmpty()) {
            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("SEARCH_QUERY", query.trim());
            context.startActivity(intent);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
