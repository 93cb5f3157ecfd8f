/*
 * Feeds a product list that shows either rows of several product cards (grid) or one card per row
 * (list), and loads more pages as the user scrolls. getView starts a category or search request
 * when a row near the end is drawn. The callback appends the page, advances currentPage and
 * notifies the view, while pageRequestInProgress keeps only one request pending. In grid mode each
 * row holds mNumColumns card views that addContentViews builds once and populateContentView fills,
 * including a color pager per card. The sort order, the filter strings and the query are fixed at
 * construction and passed unchanged to every page request.
 */
package br.com.a5.lets.util;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.SearchModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.ui.ProductDetailsActivity;
import br.com.a5.lets.widget.ListViewPager;
import br.com.a5.lets.widget.NetworkImageView;

import com.android.volley.VolleyError;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CategoryDetailsAdapter extends BaseAdapter {
	private final List<ProductModel> productList = new ArrayList<ProductModel>();
	private final String category;
	/**
	 * Cards per grid row; it is used as a divisor, so it must be above zero.
	 */
	private int mNumColumns;
	private String brands, sizes, categories, colors, prints, seasons, prices;
	private BaseActivity context;
	private int mPadding;
	private int mColumnSize;
	/**
	 * Most color pages the pager shows at once; a product with more colors than this gets the
	 * arrow buttons.
	 */
	private float mMaxVisibleColors;
	private int mPagerSize;
	private int mPagerItemTotalSize;
	/**
	 * Next page to request. A value above zero means more pages may exist and adds the loading
	 * row. clearData sets it to 0 and an empty reply sets it to -1, and either value stops further
	 * requests.
	 */
	private int currentPage = 2;
	/**
	 * Set while a page request is pending, so repeated getView calls near the end don't start a
	 * second one; both callbacks reset it.
	 */
	private boolean pageRequestInProgress;
	private String query;
	private String url1 = null, url2 = null, url3 = null;

	public Boolean isProductGrid = true;
	private ProductModel.SortingRule order;

	private static NumberFormat numFormat = NumberFormat
			.getCurrencyInstance(new Locale("pt", "BR"));

	/**
	 * Grid and list have different row counts and layouts, so the list is told that the data
	 * changed and then that the data set is invalid.
	 */
	public void changeVisualization() {
		isProductGrid = !isProductGrid;
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}

	/**
	 * The first page is copied into the adapter's own list, so later appends don't touch the
	 * caller's array. url1, url2 and url3 are only passed to search requests.
	 */
	public CategoryDetailsAdapter(String category, ProductModel[] productArray,
			int numColumns, ProductModel.SortingRule order, String brands, String sizes,
			String categories, String colors, String prints, String seasons,
			String prices, BaseActivity context, int padding, int columnSize,
			float maxVisibleColors, int pagerSize, int pagerItemTotalSize,
			String query, String url1, String url2, String url3) {
		this.category = category;
		this.productList.addAll(Arrays.asList(productArray));
		this.mNumColumns = numColumns;
		this.order = order;
		this.brands = brands;
		this.sizes = sizes;
		this.categories = categories;
		this.colors = colors;
		this.prints = prints;
		this.seasons = seasons;
		this.prices = prices;
		this.context = context;
		this.mPadding = padding;
		this.mColumnSize = columnSize;
		this.mMaxVisibleColors = maxVisibleColors;
		this.mPagerSize = pagerSize;
		this.mPagerItemTotalSize = pagerItemTotalSize;
		this.query = query;
		this.url1 = url1;
		this.url2 = url2;
		this.url3 = url3;
	}

	/**
	 * A reply still pending when this runs is dropped by its callback's currentPage check.
	 */
	public void clearData() {
		productList.clear();
		currentPage = 0;
	}

	/**
	 * In grid mode the count is the number of rows, rounded up for a short last row, plus one
	 * loading row while paging is active. For example, 7 products in 3 columns give ceil(7/3) = 3
	 * rows, or 4 when currentPage is 2. In list mode each product is one row.
	 */
	@Override
	public int getCount() {
		int count;
		if (isProductGrid) {
			count = (int) Math.ceil((float) productList.size() / mNumColumns);
			if (currentPage > 0) {
				count++;
			}
		} else
			count = productList.size();
		return count;
	}

	/**
	 * getView only calls this in list mode, where one row is one product.
	 */
	@Override
	public Object getItem(int position) {
		return productList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * With 10 rows, loading row included, positions 6 to 9 meet position >= 10 - 4 and start a
	 * request if paging is active and none is pending.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (position >= getCount() - 4 && currentPage > 0
				&& !pageRequestInProgress) {
			pageRequestInProgress = true;
			if (query == null && category != null) {
				VolleyRequestFacade
						.requestProducts(
								category,
								currentPage,
								order,
								brands,
								sizes,
								categories,
								colors,
								prints,
								seasons,
								prices,
								new VolleyRequestFacade.VolleyResponseListener<ProductModel[]>() {

									@Override
									public void onResponse(ProductModel[] response) {
										// An empty page ends paging instead of advancing. A page
										// that arrives after clearData is dropped.
										if (currentPage > 0 && response.length > 0) {
											productList.addAll(Arrays
													.asList(response));
											currentPage++;
										} else {
											currentPage = -1;
										}
										notifyDataSetChanged();
										pageRequestInProgress = false;
									}

									@Override
									public void onErrorResponse(
											VolleyError error) {
										// A failed page only shows the error. currentPage is kept,
										// so drawing a row near the end again retries the same
										// page.
										Toast.makeText(
												context,
												error.getMessage(),
												Toast.LENGTH_LONG
														).show();
										pageRequestInProgress = false;
									}
								});
			} else if (query != null && category == null) {
				VolleyRequestFacade.requestProductsSearch(query, currentPage,
						order, brands, sizes, url1, url2, url3, colors,
						seasons, prices,
						new VolleyRequestFacade.VolleyResponseListener<SearchModel>() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(context, error.getMessage(),
										Toast.LENGTH_LONG).show();
								pageRequestInProgress = false;

							}

							@Override
							public void onResponse(SearchModel response) {
								// A null reply, null items or no items all end paging, and a page
								// that arrives after clearData is dropped.
								if (currentPage > 0 && response != null && response.items != null && response.items.size() > 0) {
									productList.addAll(Arrays.asList(response.getProducts()));
									currentPage++;
								} else {
									currentPage = -1;

								}
								notifyDataSetChanged();
								pageRequestInProgress = false;

							}
						});
			}

		}
		// Rows that hold products. In grid mode, the position equal to this count is the loading
		// row.
		int count = (int) Math.ceil((float) productList.size() / mNumColumns);
		// the extra loading row only exists in grid mode
		if (isProductGrid && position == count) {
			View view = context.getLayoutInflater().inflate(
					R.layout.category_details_grid_loading_item, null);
			return view;
		}
		View v = null;
		if (isProductGrid) {
			// Dividers are cleared only when the parent is exactly a ListView, so the rows of
			// cards sit flush.
			if (parent.getClass() == ListView.class) {
				ListView list = (ListView) parent;
				list.setDivider(null);
				list.setDividerHeight(0);
			}
			// A recycled row is reused only if it contains a grid item. A recycled loading view
			// has none, so a fresh row is inflated and its card views are added.
			if (convertView != null)
				v = convertView.findViewById(R.id.category_details_grid_item);
			if (v == null) {
				v = context.getLayoutInflater().inflate(
						R.layout.category_details_grid_item, null);
				addContentViews(position, v);
			}
			int numColumnsForPosition;
			// The last product row may be short: with 7 products, 3 columns and position 2 it
			// holds 7 - 3 * 2 = 1 card.
			if (position == count - 1) {
				numColumnsForPosition = productList.size() - mNumColumns
						* position;
			} else {
				numColumnsForPosition = mNumColumns;
			}
			for (int i = 0; i < numColumnsForPosition; i++) {
				// The product index is row times columns plus column; for example, row 2, column 0
				// with 3 columns is product 6.
				final ProductModel product = productList.get(mNumColumns
						* position + i);

				View content = ((ViewGroup) v).getChildAt(i);
				populateContentView(position, i, content, product);

				// The listener is set on every bind, so a recycled card opens the product it now
				// shows.
				content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.startAnimation(context.getImageAnimation());
						Intent intent = new Intent(context,
								ProductDetailsActivity.class);
						intent.putExtra("PRODUCT_KEY", product);
						context.startActivity(intent);
					}
				});
				content.setVisibility(View.VISIBLE);
			}
			// Card slots past the last product are set to GONE, and the loop above makes the used
			// ones visible again after recycling.
			for (int i = numColumnsForPosition; i < mNumColumns; i++) {
				View content = ((ViewGroup) v).getChildAt(i);
				content.setVisibility(View.GONE);
			}
		} else {
			// List mode inflates a new view on every call and does not use convertView.
			LayoutInflater li = LayoutInflater.from(context);
			final ViewGroup group = (ViewGroup) li.inflate(R.layout.category_details_grid_item_content_horizontal, null);
			TextView productName = (TextView) group.findViewById(R.id.textViewProductName);
			TextView productBrand = (TextView) group.findViewById(R.id.textViewProductBrand);
			TextView productDescription = (TextView) group.findViewById(R.id.textViewProductDescription);
			NetworkImageView image = (NetworkImageView) group.findViewById(R.id.category_details_grid_item_content_image);
			TextView productValue = (TextView) group.findViewById(R.id.category_details_grid_item_content_value);
			TextView productInstallment = (TextView) group.findViewById(R.id.category_details_grid_item_content_installment);
			View view = group.findViewById(R.id.categoryDetailsHorizonalValueContainer);
			view.setVisibility(View.VISIBLE);
			final ProductModel product = (ProductModel) getItem(position);
			productName.setText(product.name.toUpperCase(Locale.US));
			productBrand.setText(product.brand);
			productDescription.setText(product.productDescription);
			image.setImageUrl(product.imageURL, VolleyRequestFacade.getImageLoader());
			productValue.setText(numFormat.format(product.salePrice));
			
			// The installment line reads the count, a string affix and then the installment value
			// in Brazilian currency.
			if (product.installmentNumber <= 0) {
				productInstallment.setVisibility(View.GONE);
			} else {
				productInstallment.setText(product.installmentNumber
						+ this.context
								.getString(R.string.category_details_installment_affix)
						+ numFormat.format(product.installmentValue));
			}
			
			group.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					group.startAnimation(context.getImageAnimation());
					Intent intent = new Intent(context, ProductDetailsActivity.class);
					intent.putExtra("PRODUCT_KEY", product);
					context.startActivity(intent);
				}
			});	
			
			v = group;
		}
		return v;
	}

	/**
	 * Only the outer edges get extra padding: the top only in row 0 and the left only in column 0.
	 * The card width grows by that left padding, so the space inside the padding stays
	 * mColumnSize.
	 */
	private void addContentViews(int position, View v) {
		for (int i = 0; i < mNumColumns; i++) {
			View content = context.getLayoutInflater().inflate(
					R.layout.category_details_grid_item_content, null);
			int paddingTop, paddingLeft;
			if (position == 0) {
				paddingTop = mPadding;
			} else {
				paddingTop = 0;
			}
			if (i == 0) {
				paddingLeft = mPadding;
			} else {
				paddingLeft = 0;
			}
			content.setPadding(paddingLeft, paddingTop, mPadding, mPadding);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mColumnSize
					+ mPadding
					+ paddingLeft, LinearLayout.LayoutParams.WRAP_CONTENT);
			content.setLayoutParams(params);

			((ViewGroup) v).addView(content);
		}
	}

	/**
	 * Rows are recycled, so each optional element (arrows, old price, installments) is set to
	 * visible or hidden on every call.
	 */
	private void populateContentView(int position, int childPosition,
			View content, ProductModel product) {

		NetworkImageView image = (NetworkImageView) content
				.findViewById(R.id.category_details_grid_item_content_image);
		image.setImageUrl(product.imageURL, VolleyRequestFacade.getImageLoader());

		final ListViewPager pager = (ListViewPager) content
				.findViewWithTag("category_details_grid_item_content_pager");
		// Builds the id from row and column, which stay distinct while there are fewer than 100
		// columns; for example, row 3, column 1 gives 9900301.
		int pagerId = 9900000 + position * 100 + childPosition;
		pager.setId(pagerId);
		// Keeps one page alive per color, or none when the product has no color list.
		pager.setOffscreenPageLimit(product.colors != null ? product.colors.size() : 0);

		final View leftButton = content
				.findViewById(R.id.category_details_grid_item_content_left_button);
		final View rightButton = content
				.findViewById(R.id.category_details_grid_item_content_right_button);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrows move one page at a time and stop at the first and last page.
				int item = pager.getCurrentItem() - 1;
				if (item >= 0)
					pager.setCurrentItem(item);
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int item = pager.getCurrentItem() + 1;
				if (item < pager.getAdapter().getCount())
					pager.setCurrentItem(item);
			}
		});
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
		// center the color carousel by splitting the unused pager width
		// into equal side paddings
		int itemsSize = product.colors != null ? product.colors.size() : 0;
		// Number of pages visible at once: the color count when it fits, mMaxVisibleColors when
		// there are more, and 1 when there are none.
		float pageWidthDivider = 1f;
		if (itemsSize > 0 && itemsSize <= mMaxVisibleColors) {
			pageWidthDivider = itemsSize;
		} else if (itemsSize > mMaxVisibleColors) {
			pageWidthDivider = mMaxVisibleColors;
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
		// For example, with a pager 300 wide, items 60 wide and 3 colors: 300 - 60 * 3 = 120 is
		// free, so each side gets 60. With no free space the padding is reset to zero.
		int freeSpace = (int) (mPagerSize - mPagerItemTotalSize
				* pageWidthDivider);
		if (freeSpace > 0) {
			pager.setPadding(freeSpace / 2, 0, freeSpace / 2, 0);
		} else {
			pager.setPadding(0, 0, 0, 0);
		}
		final CategoryDetailsColorAdapter adapter = new CategoryDetailsColorAdapter(product.colors, context);
		adapter.setPageWidth(1f / pageWidthDivider);
		// The adapter is set at once only if the pager is attached; otherwise it is set from the
		// attach callback.
		if(pager.isAttached()){
			pager.setAdapter(adapter);
		}else{
			pager.setOnAttachedToWindowListener(new ListViewPager.OnAttachedToWindowListener() {
				@Override
				public void onAttachedToWindow() {
					pager.setAdapter(adapter);
				}
			});
		}

		TextView brand = (TextView) content
				.findViewById(R.id.category_details_grid_item_content_brand);
		brand.setText(product.brand);
		TextView name = (TextView) content
				.findViewById(R.id.category_details_grid_item_content_name);
		name.setText(product.name.toUpperCase(Locale.US));
		TextView priceFrom = (TextView) content
				.findViewById(R.id.category_details_grid_item_content_price_from);
		TextView value = (TextView) content
				.findViewById(R.id.category_details_grid_item_content_value);
		// When the sale price is below the default price, both prices show with prefixes.
		// Otherwise only the sale price shows.
		if (product.defaultPrice > product.salePrice) {
			priceFrom.setText("De " + numFormat.format(product.defaultPrice));
			priceFrom.setVisibility(View.VISIBLE);
			value.setText("Por " + numFormat.format(product.salePrice));
		} else {
			priceFrom.setVisibility(View.GONE);
			value.setText(numFormat.format(product.salePrice));
		}
		TextView installment = (TextView) content
				.findViewById(R.id.category_details_grid_item_content_installment);
		if (product.installmentNumber <= 0) {
			installment.setVisibility(View.GONE);
		} else {
			installment.setVisibility(View.VISIBLE);
			installment.setText(product.installmentNumber
					+ this.context
							.getString(R.string.category_details_installment_affix)
					+ numFormat.format(product.installmentValue));
		}
	}
}
