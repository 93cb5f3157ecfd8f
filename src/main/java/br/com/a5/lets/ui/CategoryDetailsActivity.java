/*
 * Shows a product listing for a category, laid out in columns sized to the screen, and reloads it
 * whenever the filter screen returns new choices. onCreate reads the category from the intent
 * extras into the shared static currentCategory fields, works out the grid sizes and calls
 * fillProductsList. fillProductsList asks the server for page 1 and installs a new
 * CategoryDetailsAdapter with the result. The filter menu item sends the current choices to
 * CategoryFilterActivity. Its result comes back through onActivityResult to filter, which turns
 * the choices into delimited strings and calls fillProductsList again.
 */
package br.com.a5.lets.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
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

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.BannerModel;
import br.com.a5.lets.model.BrandModel;
import br.com.a5.lets.model.CategoryModel;
import br.com.a5.lets.model.ColorModel;
import br.com.a5.lets.model.PrintModel;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.SeasonModel;
import br.com.a5.lets.model.SizeModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.CampaignSpinnerAdapter;
import br.com.a5.lets.util.CategoryDetailsAdapter;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.Constants;
import br.com.a5.lets.util.SearchListener;

import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Filter state is kept twice: the selected model arrays are sent back to the filter screen so it
 * can show them again, and the joined strings are sent in product requests and passed to the
 * adapter.
 */
public class CategoryDetailsActivity extends BaseActivity {

	/**
	 * Pixel sizes worked out once in onCreate and handed to every adapter this screen creates.
	 */
	private int mPadding;
	private int mNumColumns;
	private int mColumnSize;
	private int mPagerSize;
	private int mPagerItemTotalSize;
	private float mMaxVisibleColors;
	private CategoryDetailsAdapter categoryDetailAdapter;
	private ListView mGrid;
	/**
	 * Sent to the filter screen as an ordinal and replaced by filter from the ordinal that comes
	 * back.
	 */
	private ProductModel.SortingRule order = ProductModel.SortingRule.DEFAULT;
	private View loader;
	/**
	 * Null means no bound on that side; filter turns a returned 0 into null.
	 */
	private Long minPrice = null;
	private Long maxPrice = null;
	private BrandModel[] brandsSelected = null;
	private CategoryModel[] categoriesSelected = null;
	private ColorModel[] colorsSelected = null;
	private PrintModel[] printsSelected = null;
	private SeasonModel[] momentsSelected = null;
	private SizeModel[] sizesSelected = null;
	/**
	 * Joined filter strings built by filter, each value followed by DELIMITER; null leaves that
	 * filter unset.
	 */
	private String brands = null;
	private String sizes = null;
	private String categories = null;
	private String colors = null;
	private String seasons = null;
	private String prices = null;
	private String prints = null;
	/**
	 * Campaign title to category; a LinkedHashMap so iteration order matches the spinner positions
	 * used in onNavigationItemSelected.
	 */
	private Map<String, String> campaigns = new LinkedHashMap<String, String>();
	
	private static final String DELIMITER = "--";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		String homeStyle = this.getIntent().getExtras().getString("HOME_STYLE_KEY");
		
		// Missing extras are ignored, so the static currentCategory and currentCategoryDescription
		// keep their values from the previous screen.
		try {
			String category = this.getIntent().getExtras().getString("CATEGORY_KEY");
			String presentationName = this.getIntent().getExtras().getString("PRESENTATION_NAME");
	
			CategoryDetailsActivity.currentCategory = category;
			CategoryDetailsActivity.currentCategoryDescription = presentationName;
			this.getIntent().getExtras().getBoolean("IS_CAMPAIGN", false);
		} catch (Exception e) {}
		
		super.analyticsDataSyncer("Android - Categoria: " + CategoryDetailsActivity.currentCategory);
		
		// For any home style other than these four names, categories are loaded and the bundle
		// gets is_child before super.onCreate, so the flag is already in the bundle the base class
		// receives.
		if(homeStyle == null || (!homeStyle.equals("Home Mobile 3") && !homeStyle.equals("Mobile - Home Novidades 3") &&
								 !homeStyle.equals("Home Mobile") && !homeStyle.equals("Mobile - Home Novidades"))){
			getCategories(CategoryDetailsActivity.currentCategory, true);
			
			// A fresh launch passes a null bundle, so one is made to carry the flag.
			if (savedInstanceState == null)
				savedInstanceState = new Bundle();
			
			savedInstanceState.putBoolean("is_child", true);
		}
		
		super.onCreate(savedInstanceState);
		this.loader = LayoutInflater.from(this).inflate(R.layout.loader, null);
		this.loader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout layoutPrincipal = (FrameLayout)this.findViewById(R.id.content_frame);
		layoutPrincipal.addView(LayoutInflater.from(this).inflate(R.layout.category_details, null));
		Resources resources = this.getResources();
		this.mPadding = resources.getDimensionPixelSize(R.dimen.category_details_grid_padding);
		int screenWidth = resources.getDisplayMetrics().widthPixels;
		int columnMinSize = resources.getDimensionPixelSize(R.dimen.category_details_grid_column_min_size);
		// Integer division sets the column count. For example, a 1080 px wide screen with a 300 px
		// minimum gives 3 columns.
		this.mNumColumns = screenWidth / columnMinSize;
		// There is one padding gap on each side of every column, so numColumns + 1 gaps. With 16
		// px padding: 1080 - 16*4 = 1016 px, so columns of 1016 / 3 = 338 px.
		int availableSpace = screenWidth - this.mPadding * (this.mNumColumns + 1);
		this.mColumnSize = availableSpace / this.mNumColumns;
		int contentButtonWidth = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_content_button_width);
		// The pager sits between two content buttons. With 40 px buttons, 338 - 80 = 258 px.
		this.mPagerSize = this.mColumnSize - contentButtonWidth * 2;
		int pagerItemSize = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_pager_item_size);
		int pagerItemSpacing = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_pager_item_spacing);
		this.mPagerItemTotalSize = pagerItemSpacing * 2 + pagerItemSize;
		// Kept as a float, so a partial item counts. With 20 px items and 4 px spacing on each
		// side, 258 / 28 ≈ 9.2 color items fit.
		this.mMaxVisibleColors = ((float)this.mPagerSize) / this.mPagerItemTotalSize;
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		this.mGrid = (ListView)this.findViewById(R.id.category_details_grid);
		// Added after the content, so the loader is drawn on top of the grid until a response
		// hides it.
		layoutPrincipal.addView(this.loader);
		boolean isCampaign = false;
		if(isCampaign){
		    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		    actionBar.setDisplayShowHomeEnabled(false);
		    actionBar.setDisplayUseLogoEnabled(false);
		    actionBar.setDisplayShowTitleEnabled(false);
		    
		    VolleyRequestFacade.requestCampaigns(new VolleyRequestFacade.VolleyResponseListener<BannerModel[]>() {

                @Override
                public void onResponse(BannerModel[] response) {
                    // The current category goes in first, so it is spinner position 0. Banners for
                    // the same category are skipped so it is not listed twice.
                    campaigns.put(currentCategoryDescription, currentCategory);
                    
                    for(BannerModel bannerModel : response)
                        if(!bannerModel.category.equals(currentCategory))
                            campaigns.put(bannerModel.title, bannerModel.category);
                    
                    actionBar.setListNavigationCallbacks(new CampaignSpinnerAdapter(campaigns), new ActionBar.OnNavigationListener() {
                        
                        @Override
                        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                            // The position is mapped to a key by insertion order, and the key's
                            // value is the category to load.
                            String key = (String) campaigns.keySet().toArray()[itemPosition];
                            CategoryDetailsActivity.this.fillProductsList(CategoryDetailsActivity.this.campaigns.get(key), key);
                            return true;
                        }
                    });
                }
                
                @Override
                public void onErrorResponse(VolleyError error) {}
            });
		    
		}else{
            
		    if(currentCategoryDescription != null)
		        actionBar.setTitle(currentCategoryDescription.toUpperCase(Locale.US));
		    else if(currentCategory != null)
		        actionBar.setTitle(currentCategory.replaceAll("\\d+", "").replaceAll("-", "").toUpperCase(Locale.US));
	    
		    this.fillProductsList(CategoryDetailsActivity.currentCategory, CategoryDetailsActivity.currentCategoryDescription);
		}
		
		ComponentCreator.createCartBar(this);
	}
	
	/**
	 * Always requests page 1 with the current order and filter strings, then replaces the adapter
	 * rather than adding to it. This discards any products already shown.
	 */
	private void fillProductsList(final String category, String presentationName){
        
        this.showProgressDialog();
        VolleyRequestFacade.requestProducts(category, 1, this.order, brands, sizes, categories, colors, prints,
                        seasons, prices,
                        new VolleyRequestFacade.VolleyResponseListener<ProductModel[]>() {
                    
                            @Override
                            public void onResponse(ProductModel[] response) {
                                CategoryDetailsActivity.this.dismissProgressDialog();
                                
                                // An empty or null result shows the empty-list text and keeps the
                                // loader overlay visible with its icon hidden, so the overlay
                                // stays up as a blank screen.
                                if(response == null || response.length < 1){
                            		ProgressBar progressBarLoader = (ProgressBar)CategoryDetailsActivity.this.findViewById(R.id.progressBarLoader);
                            		if(progressBarLoader != null){
                            		    progressBarLoader.setVisibility(View.INVISIBLE);
                            		}
                            		
                            		TextView textViewEmptyList = (TextView)CategoryDetailsActivity.this.findViewById(R.id.textViewEmptyList);
                            		if(textViewEmptyList != null){
                            		    textViewEmptyList.setVisibility(View.VISIBLE);
                            		}
                            		
                            		if(CategoryDetailsActivity.this.loader != null){
                            		    
	                            		CategoryDetailsActivity.this.loader.setVisibility(View.VISIBLE);
	                            		
	                            		LinearLayout loaderIcon = (LinearLayout)CategoryDetailsActivity.this.loader.findViewById(R.id.loader_icon);
	                            		if(loaderIcon != null)
	                            			loaderIcon.setVisibility(View.INVISIBLE);
	                            	}
                            		
                                }else if(CategoryDetailsActivity.this.loader != null){
                                    CategoryDetailsActivity.this.loader.setVisibility(View.INVISIBLE);
                                }
                                // The adapter receives the same category, order and filter strings
                                // used for this request, along with the layout sizes from
                                // onCreate.
                                CategoryDetailsActivity.this.categoryDetailAdapter =
                                                new CategoryDetailsAdapter(category,
                                                                response,
                                                                CategoryDetailsActivity.this.mNumColumns,
                                                                CategoryDetailsActivity.this.order,
                                                                CategoryDetailsActivity.this.brands, 
                                                                CategoryDetailsActivity.this.sizes,
                                                                CategoryDetailsActivity.this.categories,
                                                                CategoryDetailsActivity.this.colors, 
                                                                CategoryDetailsActivity.this.prints, 
                                                                CategoryDetailsActivity.this.seasons,
                                                                CategoryDetailsActivity.this.prices,
                                                                CategoryDetailsActivity.this,
                                                                CategoryDetailsActivity.this.mPadding,
                                                                CategoryDetailsActivity.this.mColumnSize,
                                                                CategoryDetailsActivity.this.mMaxVisibleColors,
                                                                CategoryDetailsActivity.this.mPagerSize,
                                                                CategoryDetailsActivity.this.mPagerItemTotalSize, 
                            													null,null,null,null);
                                CategoryDetailsActivity.this.mGrid.setAdapter(CategoryDetailsActivity.this.categoryDetailAdapter);
                                CategoryDetailsActivity.this.categoryDetailAdapter.notifyDataSetChanged();
                                CategoryDetailsActivity.this.categoryDetailAdapter.notifyDataSetInvalidated();
                                
                            }
                    
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On error the dialog is dismissed and an alert is shown. The
                                // existing adapter, if any, is left in place.
                                CategoryDetailsActivity.this.dismissProgressDialog();
                                Log.d("Uselets", error.getMessage(), error);
                                ComponentCreator.createAlertDialog(CategoryDetailsActivity.this,
                                                "Ooops.. Aconteceu algum problema ao recuperar os produtos.");
                            }
                    
                        });
        
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The current category is static: a category opened from here has set its own.
		CategoryDetailsActivity.currentCategory = this.getIntent().getExtras().getString("CATEGORY_KEY");
		CategoryDetailsActivity.currentCategoryDescription = this.getIntent().getExtras().getString("PRESENTATION_NAME");
		ComponentCreator.updateCartBar(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.category_details_menu, menu);
		SearchManager searchManager = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchMenuItem = menu.findItem(R.id.category_details_menu_search);
		SearchView searchViewAction = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
		// The search action uses this activity's searchable configuration. Typed queries are
		// handled by SearchListener.
		searchViewAction.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
		searchViewAction.setIconifiedByDefault(false);
		searchViewAction.setOnQueryTextListener(new SearchListener(this));
		MenuItem changeVisualization = menu.findItem(R.id.category_change_visualition);
		// The icon shows the mode the button switches to: grid while the list mode is showing, and
		// list otherwise, including before any adapter exists.
		if(this.categoryDetailAdapter != null && !this.categoryDetailAdapter.isProductGrid)
			changeVisualization.setIcon(R.drawable.ic_action_category_grid);
		else
			changeVisualization.setIcon(R.drawable.ic_action_category_list);
		
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Both request codes are compared as shortValue, matching the value passed to
			// startActivityForResult in onOptionsItemSelected.
			if (requestCode == Constants.SETTINGS_REQUEST_CODE.shortValue()) {
				// The settings screen may return a message to show. If there is none, nothing is
				// shown.
				String message = data.getExtras().getString("MESSAGE_KEY");
				if (message != null)
					ComponentCreator.createAlertDialog(this, message);
			} else if (requestCode == Constants.REQUEST_CODE_FILTER.shortValue()) {
				this.filter(data);
			}
		}

	}

	/**
	 * Rebuilds every filter field from the filter screen's result and reloads page 1 with them.
	 */
	private void filter(Intent data){
		try {
			// With no adapter yet, the call throws, and an empty adapter is built instead so the
			// grid has something to show while the reload runs.
			this.categoryDetailAdapter.clearData();
		} catch (Exception e) {
			this.categoryDetailAdapter = new CategoryDetailsAdapter(CategoryDetailsActivity.currentCategory, new ProductModel[0], this.mNumColumns, this.order, brands,
					sizes, categories, colors, prints, seasons, prices,this,this.mPadding,this.mColumnSize,this.mMaxVisibleColors,
					this.mPagerSize,this.mPagerItemTotalSize,null,null,null,null);	
		}
		
		this.mGrid.setAdapter(this.categoryDetailAdapter);
		
		this.categoryDetailAdapter.notifyDataSetChanged();
		this.categoryDetailAdapter.notifyDataSetInvalidated();
		Log.v("sssss", String.valueOf(data.getExtras().getInt("ORDER_BY_CHOICE", ProductModel.SortingRule.DEFAULT.ordinal())));
		// The value is a SortingRule ordinal, as sent in onOptionsItemSelected. Anything else
		// falls back to DEFAULT, which is also what a missing key gives.
		int sortOrdinal = data.getExtras().getInt("ORDER_BY_CHOICE", ProductModel.SortingRule.DEFAULT.ordinal());
		if(sortOrdinal >= 0 && sortOrdinal < ProductModel.SortingRule.values().length)
			this.order = ProductModel.SortingRule.values()[sortOrdinal];
		else
			this.order = ProductModel.SortingRule.DEFAULT;
			
		// getLong returns 0 for a missing key, so 0 is treated the same as no bound.
		this.minPrice = data.getExtras().getLong("FILTER_BY_PRECO_MIM");
		if(this.minPrice == 0)
			this.minPrice = null;
		
		this.maxPrice = data.getExtras().getLong("FILTER_BY_PRECO_MAX");
		if(this.maxPrice == 0)
			this.maxPrice = null;
		
		// Each selection comes back as a Serializable array and is copied into an array of its
		// model type, so it can be sent again on the next filter launch.
		Object[] objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_MARCA");
		this.brandsSelected = Arrays.asList(objectList).toArray(new BrandModel[objectList.length]);
		
		objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_CATEGORIA");
		this.categoriesSelected = Arrays.asList(objectList).toArray(new CategoryModel[objectList.length]);

		objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_COR");
		this.colorsSelected = Arrays.asList(objectList).toArray(new ColorModel[objectList.length]);

		objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_PRINT");
		this.printsSelected = Arrays.asList(objectList).toArray(new PrintModel[objectList.length]);

		objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_OCASIAO");
		this.momentsSelected = Arrays.asList(objectList).toArray(new SeasonModel[objectList.length]);

		objectList = (Object[])data.getExtras().getSerializable("FILTER_BY_TAMANHO");
		this.sizesSelected = Arrays.asList(objectList).toArray(new SizeModel[objectList.length]);
		
		this.colors = null;
		// Each value gets DELIMITER after it, so colors "red" and "blue" give "red--blue--". With
		// none selected, the field stays null.
		for(ColorModel c : this.colorsSelected){
			if(this.colors == null)
				this.colors = "";
			
			this.colors += c.color + CategoryDetailsActivity.DELIMITER;
		}

		this.prints = "";
		for(PrintModel f : this.printsSelected){
			if(this.prints == null)
				this.prints = "";
			
			this.prints += f.source + CategoryDetailsActivity.DELIMITER;
		}		

		this.sizes = null;
		for(SizeModel s : this.sizesSelected){
			if(this.sizes == null)
				this.sizes = "";
			
			this.sizes += s.size + CategoryDetailsActivity.DELIMITER;
		}

		this.brands = null;
		for(BrandModel brand : this.brandsSelected){
			if(this.brands == null)
				this.brands = "";
			
			this.brands += brand.brand + CategoryDetailsActivity.DELIMITER;
		}

		this.prices = null;
		// The default range "0-1000000" has its ends replaced by the bounds that are set. With
		// only a minimum of 50, it becomes "50-1000000"; with 50 and 200, it becomes "50-200".
		if((this.minPrice != null) || (this.maxPrice != null)){
			this.prices = "0-1000000";
			if(this.minPrice != null)
				this.prices = this.prices.replaceFirst("0", this.minPrice.toString());
			
			if(this.maxPrice != null)
				this.prices = this.prices.replaceFirst("1000000", this.maxPrice.toString());
		}
		
		this.seasons = null;
		for(SeasonModel season : this.momentsSelected){
			if(this.seasons == null)
				this.seasons = "";
			
			this.seasons += season.season + CategoryDetailsActivity.DELIMITER;
		}
		
		this.categories = null;
		for(CategoryModel category : this.categoriesSelected){
			if(this.categories == null)
				this.categories = "";
			
			// Categories are matched by their url, not by name.
			this.categories += category.url + CategoryDetailsActivity.DELIMITER;
		}
		
		// The reload uses the shared static category, which onResume has already reset to this
		// screen's own.
		this.fillProductsList(CategoryDetailsActivity.currentCategory, CategoryDetailsActivity.currentCategoryDescription);
	}

	@Override
	public boolean onSupportNavigateUp() {
		this.finish();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		
		switch (item.getItemId()) {
		case R.id.category_details_filter_settings:
			// The progress dialog is shown before the filter screen opens.
			this.showProgressDialog();
			
			final Intent intentFilter = new Intent(this, CategoryFilterActivity.class);
			intentFilter.putExtra("CATEGORY_KEY", CategoryDetailsActivity.currentCategory);
			intentFilter.putExtra("PRESENTATION_NAME", CategoryDetailsActivity.currentCategoryDescription);
			// The order is sent as an ordinal, which filter reads back into a SortingRule.
			intentFilter.putExtra("ORDER_BY_CHOICE", this.order.ordinal());
			intentFilter.putExtra("FILTER_BY_PRECO_MIM", this.minPrice);
			intentFilter.putExtra("FILTER_BY_PRECO_MAX", this.maxPrice);
			intentFilter.putExtra("FILTER_BY_MARCA", this.brandsSelected);
			intentFilter.putExtra("FILTER_BY_CATEGORIA", this.categoriesSelected);
			intentFilter.putExtra("FILTER_BY_COR", this.colorsSelected);
			intentFilter.putExtra("FILTER_BY_OCASIAO", this.momentsSelected);
			intentFilter.putExtra("FILTER_BY_TAMANHO", this.sizesSelected);
			intentFilter.putExtra("FILTER_BY_PRINT", this.printsSelected);
			// The request code is passed as shortValue, and onActivityResult compares it the same
			// way.
			this.startActivityForResult(intentFilter, Constants.REQUEST_CODE_FILTER.shortValue());
			break;
		case R.id.category_change_visualition:
			// Before the first products arrive, or after they failed, there is no adapter to change.
			// Invalidating the menu makes onCreateOptionsMenu pick the matching icon again.
			if (this.categoryDetailAdapter != null)
				this.categoryDetailAdapter.changeVisualization();
			this.supportInvalidateOptionsMenu();
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}
	
}
