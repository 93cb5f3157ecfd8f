/*
 * Runs a product search for the query passed in the launching intent and shows the results in a
 * grid or list, with a loading overlay on top. onCreate sizes the grid columns from the screen
 * width, adds the overlay and calls fillProductsList, which asks VolleyRequestFacade for page 1
 * and builds a CategoryDetailsAdapter from the response. The filter menu item opens
 * CategoryFilterActivity with the current selections and the filter options from the last
 * SearchModel. Its result comes back through onActivityResult into filter, which rebuilds the
 * request strings and searches again. isWaitingResponse blocks the filter item from the moment a
 * request is sent until its response or error arrives.
 */
package br.com.a5.lets.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.BrandModel;
import br.com.a5.lets.model.CategoryModel;
import br.com.a5.lets.model.ColorModel;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.SearchModel;
import br.com.a5.lets.model.SeasonModel;
import br.com.a5.lets.model.SizeModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.CategoryDetailsAdapter;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.Constants;

import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.Locale;

public class SearchActivity extends BaseActivity {
    /**
     * Single ListView that holds the adapter for every search; the adapter is replaced on each
     * non-empty response.
     */
    private ListView mGrid;
    private String query;
    private int mPadding;
    private int mColumnSize;
    private int mNumColumns;
    private int mPagerSize;
    private int mPagerItemTotalSize;
    private float mMaxVisibleColors;
    private ProductModel.SortingRule order;
    private CategoryDetailsAdapter categoryDetailAdapter;
    private Long minPrice;
    private Long maxPrice;
    /**
     * Filter selections as returned by CategoryFilterActivity, kept so they can be sent back to
     * prefill it the next time it opens.
     */
    private BrandModel[] brandsSelected;
    private CategoryModel[] categoriesSelected;
    private ColorModel[] colorsSelected;
    private SeasonModel[] momentsSelected;
    private SizeModel[] sizesSelected;

    /**
     * Request parameters derived from the selections in filter; null means no constraint for that
     * field.
     */
    private String brands;
    private String sizes;
    private String colors;
    private String seasons;
    private String prices;
    /**
     * Category URLs chosen in the filter, one slot per category level 1, 2 and 3.
     */
    private String url1;
    private String url2;
    private String url3;

    /**
     * Last search response; its option lists feed the filter screen, so the filter item does
     * nothing until a response with a brand list has arrived.
     */
    private SearchModel searchResponse;

    private View loader;

    /**
     * True while a search request is in flight; onOptionsItemSelected ignores the filter item
     * during that time.
     */
    private Boolean isWaitingResponse;

    private static final String DELIMITER = "--";

    /**
     * Starts with no filters and the default sort, so the first search sends only the query.
     */
    public SearchActivity() {
        order = ProductModel.SortingRule.DEFAULT;
        minPrice = null;
        maxPrice = null;
        brandsSelected = null;
        categoriesSelected = null;
        colorsSelected = null;
        momentsSelected = null;
        sizesSelected = null;

        brands = null;
        sizes = null;
        colors = null;
        seasons = null;
        prices = null;
        url1 = null;
        url2 = null;
        url3 = null;
        searchResponse = null;
        isWaitingResponse = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the first request so the filter item is disabled until results arrive.
        isWaitingResponse = true;
        query = getIntent().getExtras().getString("SEARCH_QUERY");
        // An empty bundle replaces null so BaseActivity.onCreate never receives null.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        super.onCreate(savedInstanceState);
        super.analyticsDataSyncer("Android - Pesquisa: " + query);
        loader = LayoutInflater.from(SearchActivity.this).inflate(R.layout.loader, null);
        loader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout layoutPrincipal = (FrameLayout) findViewById(R.id.content_frame);
        layoutPrincipal.addView(LayoutInflater.from(this).inflate(R.layout.category_details, null));
        Resources resources = getResources();
        mPadding = resources.getDimensionPixelSize(R.dimen.category_details_grid_padding);
        // Column layout example: a 1080 px screen with a 300 px minimum column gives 3 columns;
        // with 16 px padding, 1080 - 16*4 = 1016 px remain, so each column is 338 px.
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int columnMinSize = resources.getDimensionPixelSize(R.dimen.category_details_grid_column_min_size);
        mNumColumns = screenWidth / columnMinSize;
        int availableSpace = screenWidth - mPadding * (mNumColumns + 1);
        mColumnSize = availableSpace / mNumColumns;

        int contentButtonWidth = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_content_button_width);
        // Pager space between the two content buttons; e.g. 338 - 2*40 = 258 px, and with 30 px
        // items and 4 px spacing each item takes 38 px, so about 6.8 colors fit.
        mPagerSize = mColumnSize - (contentButtonWidth * 2);
        int pagerItemSize = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_pager_item_size);
        int pagerItemSpacing = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_pager_item_spacing);
        mPagerItemTotalSize = pagerItemSpacing * 2 + pagerItemSize;
        mMaxVisibleColors = (float) mPagerSize / mPagerItemTotalSize;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(query.toUpperCase(Locale.US));
        actionBar.setDisplayHomeAsUpEnabled(true);

        mGrid = (ListView) findViewById(R.id.category_details_grid);

        // Added after the results layout so the loader stacks above the grid in the FrameLayout.
        layoutPrincipal.addView(loader);

        fillProductsList();
        ComponentCreator.createCartBar(this);

    }

    /**
     * Always requests page 1 with the current sort, filter strings and category URLs. A new
     * adapter is built from each non-empty response.
     */
    private void fillProductsList() {
        VolleyRequestFacade.requestProductsSearch(query, 1, order, brands, sizes, url1, url2, url3, colors, seasons, prices,
                new VolleyRequestFacade.VolleyResponseListener<SearchModel>() {
            @Override
            public void onResponse(SearchModel response) {
                isWaitingResponse = false;
                searchResponse = response;
                // Null, missing or empty items all count as no results: the progress bar hides,
                // the empty text shows, and the loader overlay stays visible with its icon hidden
                // so it covers the grid.
                if (response == null || response.items == null || response.items.isEmpty()) {
                    ProgressBar progressBarLoader = (ProgressBar) findViewById(R.id.progressBarLoader);
                    if (progressBarLoader != null) {
                        progressBarLoader.setVisibility(View.INVISIBLE);
                    }
                    TextView textViewEmptyList = (TextView) findViewById(R.id.textViewEmptyList);
                    if (textViewEmptyList != null) {
                        textViewEmptyList.setVisibility(View.VISIBLE);
                    }
                    if (loader != null) {
                        loader.setVisibility(View.VISIBLE);
                        LinearLayout loaderIcon = (LinearLayout) loader.findViewById(R.id.loader_icon);
                        if (loaderIcon != null) {
                            loaderIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if (loader != null) {
                        loader.setVisibility(View.INVISIBLE);
                    }
                    // The adapter receives the same filter strings and sizes used for this
                    // request.
                    categoryDetailAdapter = new CategoryDetailsAdapter(null, response.getProducts(), mNumColumns,
                            order, brands, sizes, null, colors, null, seasons, prices,
                            SearchActivity.this, mPadding, mColumnSize, mMaxVisibleColors, mPagerSize, mPagerItemTotalSize, query, url1, url2, url3);
                    mGrid.setAdapter(categoryDetailAdapter);
                    categoryDetailAdapter.notifyDataSetChanged();
                    categoryDetailAdapter.notifyDataSetInvalidated();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the waiting flag on failure too, so the filter item becomes usable again;
                // the toast shows the Volley error message.
                isWaitingResponse = false;
                Toast.makeText(SearchActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        ComponentCreator.updateCartBar(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem changeVisualization = menu.findItem(R.id.search_change_visualition);
        // The icon shows the mode the toggle switches to: the list icon while products are shown
        // as a grid or before any adapter exists, the grid icon otherwise.
        if (categoryDetailAdapter == null || categoryDetailAdapter.isProductGrid) {
            changeVisualization.setIcon(R.drawable.ic_action_category_list);
        } else {
            changeVisualization.setIcon(R.drawable.ic_action_category_grid);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored, so the current filters and results stay as they are.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.SETTINGS_REQUEST_CODE.shortValue()) {
                // The settings screen may return a message, which is shown in an alert dialog.
                String message = data.getExtras().getString("MESSAGE_KEY");
                if (message != null) {
                    ComponentCreator.createAlertDialog(this, message);
                }
            } else if (requestCode == Constants.REQUEST_CODE_FILTER.shortValue()) {
                filter(data);
            }
        }
    }

    private void filter(Intent data) {
        // A search without results has no adapter yet.
        if (categoryDetailAdapter != null) {
            categoryDetailAdapter.clearData();
        }
        // The grid is given the cleared adapter, or null when there is none, until the new
        // response builds a fresh one.
        mGrid.setAdapter(categoryDetailAdapter);
        // A missing extra yields DEFAULT. Other values index SortingRule.values() directly.
        int sortOrdinal = data.getExtras().getInt("ORDER_BY_CHOICE", ProductModel.SortingRule.DEFAULT.ordinal());
        // Values outside the enum range fall back to DEFAULT.
        if (sortOrdinal >= 0 && sortOrdinal < ProductModel.SortingRule.values().length) {
            order = ProductModel.SortingRule.values()[sortOrdinal];
        } else {
            order = ProductModel.SortingRule.DEFAULT;
        }

        // getLong returns 0 for a missing key, so 0 means no lower or upper bound.
        minPrice = data.getExtras().getLong("FILTER_BY_PRECO_MIM");
        if (minPrice == 0) {
            minPrice = null;
        }
        maxPrice = data.getExtras().getLong("FILTER_BY_PRECO_MAX");
        if (maxPrice == 0) {
            maxPrice = null;
        }

        Object[] objectList;
        objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_MARCA");
        // The serialized extras arrive as Object arrays and are copied into arrays of the model
        // types so they can be iterated as those types and sent back to the filter screen later.
        brandsSelected = Arrays.asList(objectList).toArray(new BrandModel[objectList.length]);

        objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_CATEGORIA");
        categoriesSelected = Arrays.asList(objectList).toArray(new CategoryModel[objectList.length]);

        objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_COR");
        colorsSelected = Arrays.asList(objectList).toArray(new ColorModel[objectList.length]);

        objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_OCASIAO");
        momentsSelected = Arrays.asList(objectList).toArray(new SeasonModel[objectList.length]);

        objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_TAMANHO");
        sizesSelected = Arrays.asList(objectList).toArray(new SizeModel[objectList.length]);

        // Each selected value is followed by DELIMITER, e.g. red and blue give "red--blue--". The
        // string stays null when nothing is selected.
        colors = null;
        for(ColorModel color : colorsSelected) {
            if (colors == null) {
                colors = "";
            }
            colors += color.color + DELIMITER;
        }

        sizes = null;
        for(SizeModel size : sizesSelected) {
            if (sizes == null) {
                sizes = "";
            }
            sizes += size.size + DELIMITER;
        }

        brands = null;
        for(BrandModel brand : brandsSelected) {
            if (brands == null) {
                brands = "";
            }
            brands += brand.brand + DELIMITER;
        }

        // Prices become "min-max", with 0 and 1000000 as the open ends; e.g. min 50 and no max
        // gives "50-1000000", and max 300 alone gives "0-300".
        prices = null;
        if (minPrice != null || maxPrice != null) {
            prices = "0-1000000";
            if (minPrice != null) {
                prices = prices.replaceFirst("0", minPrice.toString());
            }
            if (maxPrice != null) {
                prices = prices.replaceFirst("1000000", maxPrice.toString());
            }
        }


        seasons = null;
        for(SeasonModel season : momentsSelected) {
            if (seasons == null) {
                seasons = "";
            }
            seasons += season.season + DELIMITER;
        }

        // A category applies by its level; later entries of the same level replace earlier ones,
        // and levels other than 1 to 3 are skipped.
        url1 = null;
        url2 = null;
        url3 = null;
        for(CategoryModel category : categoriesSelected) {
            switch (category.level) {
                case 1:
                    url1 = category.url;
                    break;
                case 2:
                    url2 = category.url;
                    break;
                case 3:
                    url3 = category.url;
                    break;
            }
        }

        // The filter item waits again for these results.
        isWaitingResponse = true;
        fillProductsList();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Every item other than the filter is handled at any time; the filter item is handled only
        // while no search is pending.
        if (!isWaitingResponse || item.getItemId() != R.id.category_details_filter_settings) {
            switch (item.getItemId()) {
                case R.id.search_change_visualition:
                    if (categoryDetailAdapter != null) {
                        categoryDetailAdapter.changeVisualization();
                    }
                    // Rebuilds the menu so onCreateOptionsMenu sets the icon for the new
                    // visualization mode.
                    supportInvalidateOptionsMenu();
                    break;
                case R.id.category_details_filter_settings:
                    if (searchResponse != null && searchResponse.brandsList != null) {
                        super.showProgressDialog();
                        // The current selections are passed so the filter screen opens prefilled,
                        // and the option lists come from the last search response. The result
                        // returns under REQUEST_CODE_FILTER to onActivityResult.
                        Intent intentFilter = new Intent(SearchActivity.this
                                , CategoryFilterActivity.class);
                        intentFilter.putExtra("SEARCH_QUERY", query);
                        // The sort order is sent as its ordinal, which filter maps back to a
                        // SortingRule.
                        intentFilter.putExtra("ORDER_BY_CHOICE", order.ordinal());
                        intentFilter.putExtra("FILTER_BY_PRECO_MIM", minPrice);
                        intentFilter.putExtra("FILTER_BY_PRECO_MAX", maxPrice);
                        intentFilter.putExtra("FILTER_BY_MARCA", brandsSelected);
                        intentFilter.putExtra("FILTER_BY_CATEGORIA", categoriesSelected);
                        intentFilter.putExtra("FILTER_BY_COR", colorsSelected);
                        intentFilter.putExtra("FILTER_BY_OCASIAO", momentsSelected);
                        intentFilter.putExtra("FILTER_BY_TAMANHO", sizesSelected);
                        intentFilter.putExtra("LIST_FOR_FILTER_BRANDS", searchResponse.brandsList.toArray(new BrandModel[0]));
                        intentFilter.putExtra("LIST_FOR_FILTER_CATEGORIES", searchResponse.categoryList.toArray(new CategoryModel[0]));
                        intentFilter.putExtra("LIST_FOR_FILTER_COLORS", searchResponse.colorsList.toArray(new ColorModel[0]));
                        intentFilter.putExtra("LIST_FOR_FILTER_SIZES", searchResponse.sizesList.toArray(new SizeModel[0]));
                        startActivityForResult(intentFilter, Constants.REQUEST_CODE_FILTER.shortValue());
                    }
                    break;
                default:
                    // Items not handled here go to BaseActivity, which supplies the result.
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return result;
    }
}
