/*
 * Shows one product: it reads the product from the launching Intent, or rebuilds it from a search
 * result, fills in the texts, then requests the product's SKUs and groups them by size. The size
 * list, colour list and image pager share state through the adapter fields. Picking a size hands
 * that size's SKUs to the colour adapter and resets its selection to 0. Picking a size or a colour
 * replaces the pager's image list. Adding to cart posts the SKU at the selected colour, reloads
 * the cart into the session and shows a cart strip that hides itself 2500 ms later. The screen
 * also toggles favourites, fills a drawer of related products and shares the main image.
 */
package br.com.a5.lets.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CartItemModel;
import br.com.a5.lets.model.CartLineModel;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.ProductSkuModel;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.model.SearchModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.net.VolleyRequestFacade.VolleyResponseListener;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.Constants;
import br.com.a5.lets.widget.ListViewPager;
import br.com.a5.lets.widget.NetworkImageView;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Classe que representa a tela de detalhamento do produto
 *
 */
@SuppressLint("NewApi")
public class ProductDetailsActivity extends BaseActivity {
	
	/**
	 * Key under which each pager fragment keeps its image URL in its arguments Bundle;
	 * onCreateView reads it back.
	 */
	private static final String IMAGE_URL_KEY = "IMAGE_URL_KEY";
	
	/**
	 * The product of this screen; the static fragment class reads its name through getActivity().
	 */
	private ProductModel product;
	
	/**
	 * First URL of the current image list, written by the pager adapter's getItem at position 0.
	 * The fragment showing this URL registers its image view as imageViewMain.
	 */
	private String imageURLMain = null;
	
	/**
	 * Image view whose drawable the share menu item turns into a PNG; only
	 * ProductDetailsPagerFragment.onCreateView assigns it.
	 */
	private NetworkImageView imageViewMain = null;
	
	/**
	 * Posts mCartUpdatedRunnable; animateCartUpdatedIn and onPause remove pending posts first, so
	 * at most one delayed hide is waiting at a time.
	 */
	private Handler mCartUpdatedHandler = new Handler();
	
	/**
	 * Built in onCreate; when run it calls animateCartUpdatedOut.
	 */
	private Runnable mCartUpdatedRunnable;
	
	/**
	 * Strip shown after a successful add to cart, listing the session cart's items through
	 * mCartUpdatedAdapter.
	 */
	private View mCartUpdated;
	
	/**
	 * Has a fixed 20 rows, filled from the session cart at bind time.
	 */
	private CartUpdateRecyclerAdapter mCartUpdatedAdapter;
	
	private SizeRecyclerAdapter mSizeAdapter;
	
	private ColorRecyclerAdapter mColorAdapter;
	
	private ProductDetailsPagerAdapter mPagerAdapter;
	
	/**
	 * Pixel sizes computed once in prepareRelatedItens and read by every related-product row when
	 * it is populated.
	 */
	private int mNumColumns, mColumnSize, mPagerSize, mPagerItemTotalSize, mPadding;
	
	/**
	 * Taken from the IS_FROM_FAVORITE extra; onOptionsItemSelected uses it to reroute every menu
	 * item on large screens.
	 */
	private Boolean isFromFavorite = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class must set up its layout first, because the content frame and the cart bar
		// used below come from it.
		super.onCreate(savedInstanceState);
		
		super.analyticsDataSyncer("Android - Produto");
		
		// The dialog stays up until the SKU request answers; every branch of that callback
		// dismisses it.
		showProgressDialog();
		
		FrameLayout layoutPrincipal = (FrameLayout) findViewById(R.id.content_frame);
		// The product layout goes into the base layout's content frame, so each findViewById below
		// finds the product views through the activity.
		layoutPrincipal.addView(LayoutInflater.from(this).inflate(R.layout.product_details, null));
		
		// Obtem o item passado pela activity anterior
		product = (ProductModel) getIntent().getExtras().getSerializable("PRODUCT_KEY");
		// Defaults to false when the launcher did not put the extra.
		isFromFavorite = getIntent().getExtras().getBoolean("IS_FROM_FAVORITE", false);
		
		// Se for nulo, pode ter vindo da tela de busca
		if(product == null){
			// A search result carries a different model type, so its fields are copied into a new
			// ProductModel one by one. Fields left out, such as measurements, keep whatever a new
			// ProductModel holds.
			SearchModel.ProductModel model = (SearchModel.ProductModel) getIntent().getExtras().getSerializable("PRODUCT_KEY_SEARCH");
			product = new ProductModel();
			product.brand = model.brand;
			product.brandDescription = model.brandDescription;
			product.colors = model.getColorsArray();
			product.defaultPrice = model.defaultPrice;
			product.imageURL = model.imageURL;
			product.installmentNumber = model.installmentNumber;
			product.installmentValue = model.installmentValue;
			product.name = model.name;
			product.productDescription = model.productDescription;
			product.productId = model.productId;
			product.salePrice = model.salePrice;
		}
		
		// Carrega a action bar
		ActionBar actionBar = getSupportActionBar();
		// Locale.US fixes the upper-casing rules, so the title looks the same whatever the
		// device's language.
		actionBar.setTitle(product.name.toUpperCase(Locale.US));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Seta o view pager para mostrar as imagens do produto
		final ViewPager pager = (ViewPager) findViewById(R.id.product_details_pager);
		final View leftButton = findViewById(R.id.product_details_left_button);
		// The pager opens at page 0, so there is nothing to go back to and the left arrow starts
		// hidden.
		leftButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back one page; at page 0 the result is -1 and the click does nothing.
				int item = pager.getCurrentItem() - 1;
				
				if(item >= 0) {
					pager.setCurrentItem(item);
				}
			}
		});
		final View rightButton = findViewById(R.id.product_details_right_button);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int item = pager.getCurrentItem() + 1;
				
				// The bound is read from the adapter on every click because the image list is
				// replaced whenever the size or colour changes.
				if(item < pager.getAdapter().getCount()) {
					pager.setCurrentItem(item);
				}
			}
		});
		mPagerAdapter = new ProductDetailsPagerAdapter();
		pager.setAdapter(mPagerAdapter);
		// Both arrows are shown first, and then the one at each end is hidden. With 3 images,
		// selecting page 0 hides the left arrow, page 2 hides the right one, and page 1 shows
		// both.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				
				// With a single image page 0 is also the last page, so both checks can hide their
				// arrow on the same call.
				if(position == 0) {
					leftButton.setVisibility(View.GONE);
				}
				if(position == mPagerAdapter.getCount() - 1) {
					rightButton.setVisibility(View.GONE);
				}
			}
		});
		
		// Seta a marca do produto
		TextView brand = (TextView) findViewById(R.id.product_details_brand);
		brand.setText(product.brand.toUpperCase(Locale.US));
		
		// Seta o nome do produto
		TextView name = (TextView) findViewById(R.id.product_details_name);
		name.setText(product.name.toUpperCase(Locale.US));
		
		// Seta o ID do produto
		TextView productId = (TextView) findViewById(R.id.product_details_id);
		// A productId of 0 or less leaves the view with whatever text the layout gives it.
		if(product.productId > 0) {
			productId.setText(String.valueOf(product.productId));
		}
		
		// Seta o valor do produto
		NumberFormat numFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
		// The pt-BR currency format uses a comma for decimals, so a salePrice of 129.9 shows as R$
		// 129,90.
		TextView value = (TextView) findViewById(R.id.product_details_value);
		value.setText(numFormat.format(product.salePrice));
		
		// Seta o numero parcelas de pagamento
		TextView installmentNumber = (TextView) findViewById(R.id.product_details_installment_number);
		// The count is joined to a string resource; a value of 3 gives "3" followed by that
		// resource's text.
		if(product.installmentNumber > 0){
			installmentNumber.setText(product.installmentNumber + getString(R.string.product_details_installment_affix));
		} else {
			// INVISIBLE rather than GONE keeps the view's space, so the rows around it do not
			// shift.
			installmentNumber.setVisibility(View.INVISIBLE);
		}
		
		// Seta o valor de cada parcela
		TextView installmentValue = (TextView) findViewById(R.id.product_details_installment_value);
		if(product.installmentValue > 0){
			installmentValue.setText(numFormat.format(product.installmentValue));
		} else {
			installmentValue.setVisibility(View.INVISIBLE);
		}
		
		// Seta a lista para mostrar os tamanhos
		RecyclerView sizeList = (RecyclerView) findViewById(R.id.product_details_size_list);
		mSizeAdapter = new SizeRecyclerAdapter();
		LinearLayoutManager llmSize = new LinearLayoutManager(this);
		llmSize.setOrientation(LinearLayoutManager.HORIZONTAL);
		sizeList.setLayoutManager(llmSize);
		sizeList.setAdapter(mSizeAdapter);
		
		// Seta a lista para mostrar as cores
		RecyclerView colorList = (RecyclerView) findViewById(R.id.product_details_color_list);
		mColorAdapter = new ColorRecyclerAdapter();
		LinearLayoutManager llmColor = new LinearLayoutManager(this);
		llmColor.setOrientation(LinearLayoutManager.HORIZONTAL);
		colorList.setLayoutManager(llmColor);
		colorList.setAdapter(mColorAdapter);
		
		// Seta a marca do produto
		TextView brandDescriptionLabel = (TextView) findViewById(R.id.product_details_brand_description_label);
		brandDescriptionLabel.setText(product.brand.toUpperCase(Locale.US));
		
		// Seta o texto padrao da descricao do produto
		final TextView description = (TextView) findViewById(R.id.product_details_description);
		// One text view serves three tabs, and each tab's click handler swaps its text. The
		// underline of the active tab is the only one left visible.
		description.setText(product.productDescription);
		
		final View productDescriptionLine = findViewById(R.id.product_details_product_description_line);
		final View brandDescriptionLine = findViewById(R.id.product_details_brand_description_line);
		final View sizeDescriptionLine = findViewById(R.id.product_details_size_description_line);
		// Only the product tab's underline stays visible at start, matching the product
		// description that was just set.
		sizeDescriptionLine.setVisibility(View.GONE);
		brandDescriptionLine.setVisibility(View.GONE);
		
		// Adiciona um listener para o botao de descricao do produto
		View productDescription = findViewById(R.id.product_details_product_description);
		productDescription.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				productDescriptionLine.setVisibility(View.VISIBLE);
				brandDescriptionLine.setVisibility(View.GONE);
				sizeDescriptionLine.setVisibility(View.GONE);
				
				description.setText(product.productDescription);
			}
		});
		
		// Adiciona um listener para o botao de descricao da marca
		final View brandDescription = findViewById(R.id.product_details_brand_description);
		brandDescription.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				brandDescriptionLine.setVisibility(View.VISIBLE);
				productDescriptionLine.setVisibility(View.GONE);
				sizeDescriptionLine.setVisibility(View.GONE);
				
				description.setText(product.brandDescription);
			}
		});
		
		// Adiciona um listener para o botao de tamanhos
		final View sizesDescription = findViewById(R.id.product_details_size_description);
		// The sizes tab is hidden when measurements is null or holds only whitespace. The trim
		// check covers the plain empty case too.
		if(product.measurements == null || product.measurements.isEmpty() || product.measurements.trim().isEmpty()){
			sizesDescription.setVisibility(View.GONE);
		} else {
			sizesDescription.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sizeDescriptionLine.setVisibility(View.VISIBLE);
					productDescriptionLine.setVisibility(View.GONE);
					brandDescriptionLine.setVisibility(View.GONE);
					
					description.setText(product.measurements);
				}
			});
		}
		
		// Tenta carregar a cores e tamanhos do produto
		VolleyRequestFacade.requestProductSkus(String.valueOf(product.productId), new VolleyResponseListener<ProductSkuModel []>() {
			@Override
			public void onResponse(ProductSkuModel [] response) {
				
				// Seta a lista de tamanhos todos que o produto possui
				if(response != null && response.length > 0){
					
					// Agrupa os tamanhos
					List<List<ProductSkuModel>> productSkuNestedList = new ArrayList<List<ProductSkuModel>>();
					String lastSize = "";
					int index = -1;
					
					// Groups runs of adjacent SKUs that share a size, in the order the server
					// sends them. For sizes [P, P, M, P] the groups are [P, P], [M] and [P], so
					// the last P starts a separate group because it does not follow another P.
					for (ProductSkuModel productSku : response) {
						String size = productSku.size;
						
						// A null size always starts a new group, so each SKU without a size gets a
						// group of its own.
						if(productSku.size == null || !productSku.size.equals(lastSize)) {
							// Cria uma nova lista para ser associada a um tamanho
							productSkuNestedList.add(new ArrayList<ProductSkuModel>());
							index++;
						}
						
						productSkuNestedList.get(index).add(productSku);
						
						lastSize = size;
					}
					
					// The first group and its first SKU become the default selection. This matches
					// the size and colour adapters, whose selected positions start at 0.
					final List<ProductSkuModel> currentList = productSkuNestedList.get(0);
					ProductSkuModel currentSku = currentList.get(0);
					// The pager shows the images of the first SKU of the first size until the user
					// picks something else.
					mPagerAdapter.imagesList = currentSku.imagesURLs;
					mPagerAdapter.notifyDataSetChanged();
					
					mSizeAdapter.nestedProductSkuList = productSkuNestedList;
					mSizeAdapter.notifyDataSetChanged();
					
					// The colour list holds the SKUs of the selected size group; add-to-cart
					// indexes into this same list.
					mColorAdapter.productSkuList = currentList;
					mColorAdapter.notifyDataSetChanged();
					
					dismissProgressDialog();
				} else {
					dismissProgressDialog();
					
					// An empty or null reply means there is nothing to sell, so the alert's button
					// closes the screen.
					ComponentCreator.createAlertDialog(ProductDetailsActivity.this, 
							"Ops! Este produto não está disponível no momento.", 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
			}
	
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				
				// After a failure the colour list stays empty, so add-to-cart falls into its
				// unavailable branch instead of indexing an empty list.
				Toast.makeText(ProductDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
		
		
		// Adiciona um listener para o botao de adicionar o produto ao carrinho
		View addToCart = findViewById(R.id.product_details_add_to_cart);
		addToCart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				
				// The limit is counted as cart lines through cartItems.size(), matching the 20
				// rows of the cart strip. With no cart or no item list in the session, the check
				// passes.
				if(SessionManager.getInstance().getCart() != null && SessionManager.getInstance().getCart().cartItems != null
						&& SessionManager.getInstance().getCart().cartItems.size() >= 20) {
					
					dismissProgressDialog();
					ComponentCreator.createAlertDialog(ProductDetailsActivity.this, "Ops! O Carrinho está cheio, não é possível adicionar mais de 20 itens do carrinho.");
				} else if(mColorAdapter.productSkuList.isEmpty()) {
					// Without the SKUs, as when their request failed, there is nothing to add.
					dismissProgressDialog();
					ComponentCreator.createAlertDialog(ProductDetailsActivity.this, "Ops! Este produto não está disponível no momento.");
				} else {
					// Uses the SKU at the colour selection, which indexes the list of the selected
					// size group, so size plus colour picks one SKU.
					final ProductSkuModel currentSku = mColorAdapter.productSkuList.get(mColorAdapter.currentSelectedPosition);
					
					// The SKU id goes to the server as a string; the whole add runs as two chained
					// requests, and the progress dialog stays up until the second one answers.
					VolleyRequestFacade.addToCart(String.valueOf(currentSku.productSkuId), new VolleyResponseListener<CartLineModel>() {
						@Override
						public void onResponse(CartLineModel response) {
							// A false status means the server refused the SKU; the alert's button
							// then closes the screen, as for an empty SKU reply.
							if(response.status) {
								// Atualizo o carrinho no usuario
								VolleyRequestFacade.requestCart(new VolleyResponseListener<CartModel>() {
									
									@Override
									public void onResponse(CartModel response) {
										// Guarda a cor e o tamanho do SKU adicionado
										SharedPreferences sharedPreferences = getSharedPreferences("USELE75@NDR01D@PP", android.content.Context.MODE_PRIVATE);
										// Saves the added SKU's colour icon URL and size under
										// keys ending in its id; for SKU 42 the keys are
										// SKU_COLORS_ADDED42 and SKU_SIZES_ADDED42. commit writes
										// synchronously before the UI updates.
										sharedPreferences.edit().putString("SKU_COLORS_ADDED"+currentSku.productSkuId, currentSku.iconColor).putString("SKU_SIZES_ADDED"+currentSku.productSkuId, currentSku.size).commit();
										
										dismissProgressDialog();
										
										// The session cart must be replaced before updateCartBar
										// and animateCartUpdatedIn, because both read it from the
										// session.
										SessionManager.getInstance().setCart(response);
										ComponentCreator.updateCartBar(ProductDetailsActivity.this);
										
										// Shows the strip with the new item count and schedules
										// its hide.
										animateCartUpdatedIn();
									}
									
									@Override
									public void onErrorResponse(VolleyError error) {
										dismissProgressDialog();
										
										Toast.makeText(ProductDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
									}
								});
								
							} else {
								dismissProgressDialog();
								
								// Chegou item invalido
								ComponentCreator.createAlertDialog(ProductDetailsActivity.this, 
										"Ops! Este produto não está disponível no momento.", 
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
							}
						}
		
						@Override
						public void onErrorResponse(VolleyError error) {
							dismissProgressDialog();
							
							Toast.makeText(ProductDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
		
		// Cria a barra onde o carrinho atual eh mostrado
		ComponentCreator.createCartBar(this);
		
		mCartUpdated = findViewById(R.id.cart_updated);
		// Kept as one instance so removeCallbacks can cancel the exact pending hide.
		mCartUpdatedRunnable = new Runnable() {
			@Override
			public void run() {
				animateCartUpdatedOut();
			}
		};
		
		RecyclerView cartUpdatedList = (RecyclerView) findViewById(R.id.cart_update_list);
		// The strip's list is horizontal and always has 20 rows; rows past the cart's size are
		// blanked at bind time.
		mCartUpdatedAdapter = new CartUpdateRecyclerAdapter();
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.HORIZONTAL);
		cartUpdatedList.setLayoutManager(llm);
		cartUpdatedList.setAdapter(mCartUpdatedAdapter);
		
		final ImageView favoriteView = (ImageView) findViewById(R.id.imageViewFavoriteButton);
		// The favourite button shows only for a logged-in user. Its icon starts as not-favourite
		// and flips when the user's favourites hold this product id.
		if(SessionManager.getInstance().getUser() != null){
			favoriteView.setImageResource(R.drawable.ic_action_not_important);
			favoriteView.setVisibility(View.VISIBLE);
			
			if(SessionManager.getInstance().getUser().itemIsFavorited(product.productId)){
				favoriteView.setImageResource(R.drawable.ic_action_important);
			}
		} else {
			favoriteView.setVisibility(View.INVISIBLE);
		}
		favoriteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView view = (ImageView) v;
				final UserModel user = SessionManager.getInstance().getUser();
				if(user.itemIsFavorited(product.productId)){
					// The icon flips before the request answers. On failure a toast appears and the
					// icon flips back, and user.favoriteItens changes only on success.
					view.setImageResource(R.drawable.ic_action_not_important);
					
					VolleyRequestFacade.removeFavorite(String.valueOf(product.productId), new VolleyResponseListener<ResponseStatusModel>() {
						@Override
						public void onResponse(ResponseStatusModel response) {
							// A null reply is routed to onErrorResponse, so the icon flips back
							// and a toast explains the failure.
							if(response == null){
								this.onErrorResponse(new VolleyError("Erro ao remover favorito"));
							} else {
								if(response.status){
									// remove gets a Long object, so it matches an element equal to
									// the id rather than treating the int id as a list position.
									user.favoriteItens.remove(Long.valueOf(product.productId));
									// The changed user is written back to the session, so the next
									// itemIsFavorited check on any screen sees the removal.
									SessionManager.getInstance().setUser(user);
								} else {
									this.onErrorResponse(new VolleyError(response.message));
								}
							}
						}
						
						@Override
						public void onErrorResponse(VolleyError error) {
							view.setImageResource(R.drawable.ic_action_important);
							Toast.makeText(ProductDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					view.setImageResource(R.drawable.ic_action_important);
					
					VolleyRequestFacade.addFavorite(String.valueOf(product.productId), new VolleyResponseListener<ResponseStatusModel>() {
						@Override
						public void onErrorResponse(VolleyError error) {
							view.setImageResource(R.drawable.ic_action_not_important);
							Toast.makeText(ProductDetailsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
						}

						@Override
						public void onResponse(ResponseStatusModel response) {
							// Same three outcomes as removal: null reply or false status undo the
							// icon through onErrorResponse, and success adds the id as a Long.
							if(response == null){
								this.onErrorResponse(new VolleyError("Erro ao adicionar favorito."));
							} else if(response.status){
								user.favoriteItens.add(Long.valueOf(product.productId));
								SessionManager.getInstance().setUser(user);
							} else {
								this.onErrorResponse(new VolleyError(response.message));
							}
						}
					});
				}
			}
		});
		
		// Needs the product, because the related-items request is keyed by its id.
		prepareRelatedItens();
		
		// Abre a gaveta de itens relacionados na primeira visualizacao de um produto
		SharedPreferences sharedPreferences = getSharedPreferences("USELE75@NDR01D@PP", android.content.Context.MODE_PRIVATE);
		// The flag defaults to true and is cleared only after the drawer opens. If opening throws,
		// the exception is swallowed and the flag stays set, so the next product screen tries
		// again.
		final boolean isFirstProductView = sharedPreferences.getBoolean("USER_FIRST_TIME_PRODUCT_VIEW", true);
		if(isFirstProductView){
			try {
				drawerCategories.openDrawer(android.support.v4.view.GravityCompat.END);
				sharedPreferences.edit().putBoolean("USER_FIRST_TIME_PRODUCT_VIEW", false).commit();
			} catch (Exception e){}
		}
	}
	
	/**
	 * Works only when the layout holds the drawer list; without it no sizes are computed and no
	 * request is sent.
	 */
	private void prepareRelatedItens(){
		final ListView listView = (ListView) findViewById(R.id.list_view_drawer_products);
		if(listView != null){
			Resources resources = getResources();
			// Column layout, for example: a 1080 px screen, 300 px minimum column and 16 px
			// padding give 1080 / 300 = 3 columns.
			mPadding = resources.getDimensionPixelSize(R.dimen.category_details_grid_padding);
			int screenWidth = resources.getDisplayMetrics().widthPixels;
			int columnMinSize = resources.getDimensionPixelSize(R.dimen.category_details_grid_column_min_size);
			mNumColumns = screenWidth / columnMinSize;
			// Padding sits on both sides of every column, so 3 columns use 4 paddings: 1080 - 16 *
			// 4 = 1016 px.
			int availableSpace = screenWidth - mPadding * (mNumColumns + 1);
			// Integer division drops the remainder: 1016 / 3 = 338 px.
			mColumnSize = availableSpace / mNumColumns;
			int contentButtonWidth = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_content_button_width);
			// The pager gets the column minus two side buttons; with 40 px buttons, 338 - 80 = 258
			// px.
			mPagerSize = mColumnSize - contentButtonWidth * 2;
			int pagerItemSize = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_pager_item_size);
			int pagerItemSpacing = resources.getDimensionPixelSize(R.dimen.category_details_grid_item_pager_item_spacing);
			// One pager page plus spacing on both sides; a 60 px item with 8 px spacing takes 76
			// px.
			mPagerItemTotalSize = pagerItemSpacing * 2 + pagerItemSize;
			
			// A non-empty reply unlocks the drawer; an empty or null reply is treated like a
			// failure and locks it closed.
			VolleyRequestFacade.requestRelatedItens(String.valueOf(product.productId), new VolleyResponseListener<ProductModel[]>() {
				@Override
				public void onResponse(ProductModel[] response) {
					if(response != null && response.length > 0){
						RelatedProductAdapter adapter = new RelatedProductAdapter(Arrays.asList(response));
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						adapter.notifyDataSetInvalidated();
						drawerCategories.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED, listView);
					} else {
						// Passing null is accepted because onErrorResponse only locks the drawer
						// and never reads the error.
						onErrorResponse(null);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					drawerCategories.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, listView);
				}
			});
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
		        	// This local product shadows the field and refers to the tapped related
		        	// product.
		        	ProductModel product = (ProductModel) parent.getItemAtPosition(position);
		        	Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
		            // Opens another instance of this same screen for the related product.
		            intent.putExtra("PRODUCT_KEY", product);
		            startActivity(intent);
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		// Refreshes the cart bar on each return, since another screen may have changed the session
		// cart.
		super.onResume();
		
		// Atualiza a barra do carrinho
		ComponentCreator.updateCartBar(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Cancels the pending hide and hides the strip at once, so it is not still showing when
		// the user comes back.
		mCartUpdatedHandler.removeCallbacks(mCartUpdatedRunnable);
		mCartUpdated.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the settings request is handled; its MESSAGE_KEY extra,
		// when present, is shown in an alert.
		if (resultCode == Activity.RESULT_OK && requestCode == Constants.SETTINGS_REQUEST_CODE.shortValue()) {
			String message = data.getExtras().getString("MESSAGE_KEY");
			if(message != null){
				ComponentCreator.createAlertDialog(this, message);
			}
		}
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		// finish returns to whichever screen opened this one, including an earlier instance of
		// this screen reached through a related product.
		finish();
		return true;
	}
	
	private void animateCartUpdatedIn(){
		// Cancels the previous hide before scheduling a new one, so quick repeated adds restart
		// the 2500 ms timer instead of hiding the strip early.
		mCartUpdatedHandler.removeCallbacks(mCartUpdatedRunnable);
		
		TextView itemsLabel = (TextView) findViewById(R.id.cart_updated_items_label);
		int itemsCount = 0;
		CartModel cart = SessionManager.getInstance().getCart();
		if(cart != null){
			List<CartItemModel> cartItems = cart.cartItems;
			if(cartItems != null){
				itemsCount = cartItems.size();
			}
		}

		itemsLabel.setText(String.valueOf(itemsCount));
		
		// Rows bind straight from the session cart, so a full rebind picks up the freshly fetched
		// cart.
		mCartUpdatedAdapter.notifyDataSetChanged();
		mCartUpdated.setVisibility(View.VISIBLE);
		mCartUpdated.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cart_view_transition));
		
		// After 2500 ms the runnable hides the strip unless onPause or a new add removes it first.
		mCartUpdatedHandler.postDelayed(mCartUpdatedRunnable, 2500);
	}
	
	private void animateCartUpdatedOut(){
		// The view is hidden first, so the hide animation plays on a view that is already GONE.
		mCartUpdated.setVisibility(View.GONE);
		mCartUpdated.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cart_hide_transition));
	}
	
	/**
	 * Adapter for the related-products drawer. It wraps the reply array, and each row is a
	 * category grid item filled by populateContentView.
	 */
	private class RelatedProductAdapter extends BaseAdapter {
		
		private List<ProductModel> products;
		
		public RelatedProductAdapter(List<ProductModel> products){
			this.products = products;
		}
		
		@Override
		public int getCount() {
			// A null list gives 0 rows instead of failing.
			return products != null ? products.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return products != null ? products.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductModel product = products.get(position);
			
			// Recycled rows are reused as they are; populateContentView rewrites each field, so
			// nothing from the previous product stays.
			if(convertView == null) {
				convertView = LayoutInflater.from(ProductDetailsActivity.this).inflate(R.layout.category_details_grid_item_content, null);
			}
			
			populateContentView(convertView, product);
			
			return convertView;
		}
		
		private void populateContentView(View content, ProductModel product) {
			NetworkImageView image = (NetworkImageView) content.findViewById(R.id.category_details_grid_item_content_image);
			image.setImageUrl(product.imageURL, VolleyRequestFacade.getImageLoader());
			
			ListViewPager pager = (ListViewPager) content.findViewWithTag("category_details_grid_item_content_pager");
			// Derives a per-product id for the row's pager; productId 123 gives 9900000 + 12300 =
			// 9912300, so rows for different products get different ids.
			int pagerId = 9900000 + product.productId * 100;
			pager.setId(pagerId);
			// Keeps one page per colour alive off screen; a product with 4 colours keeps 4 pages
			// on each side.
			pager.setOffscreenPageLimit(product.colors.size());
			
			View layoutColorContainer = content.findViewById(R.id.layoutColorContainer);
			layoutColorContainer.setVisibility(View.GONE);
			float pageWidthDivider = 1f;
			// The divider is 1, so free space is the pager width minus one page. With 258 and 76
			// this gives 182, or 91 px of padding on each side; zero or less removes the padding.
			int freeSpace = (int) (mPagerSize - mPagerItemTotalSize * pageWidthDivider);
			if(freeSpace > 0) {
				pager.setPadding(freeSpace / 2, 0, freeSpace / 2, 0);
			} else {
				pager.setPadding(0, 0, 0, 0);
			}
			
			// Seta o nome do produto
			TextView name = (TextView) content.findViewById(R.id.category_details_grid_item_content_name);
			name.setText(product.name.toUpperCase(Locale.US) + " - " + product.brand.toUpperCase(Locale.US));
			
			// Seta o valor do produto
			NumberFormat numFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
			TextView priceFrom = (TextView) content.findViewById(R.id.category_details_grid_item_content_price_from);
			TextView value = (TextView) content.findViewById(R.id.category_details_grid_item_content_value);
			
			// A default price above the sale price shows both, as "De" and "Por"; otherwise only
			// the sale price shows.
			if(product.defaultPrice > product.salePrice) {
				priceFrom.setVisibility(View.VISIBLE);
				priceFrom.setText("De " + numFormat.format(product.defaultPrice));
				value.setText("Por " + numFormat.format(product.salePrice));
			} else {
				priceFrom.setVisibility(View.GONE);
				value.setText(numFormat.format(product.salePrice));
			}
			
			// Seta o conteudo do numero total de parcelamento
			TextView installment = (TextView) content.findViewById(R.id.category_details_grid_item_content_installment);
			// Zero or negative installments hide the line; otherwise it shows the count, a
			// resource string and the installment value in pt-BR currency.
			if(product.installmentNumber <= 0) {
				installment.setVisibility(View.GONE);
			} else {
				installment.setVisibility(View.VISIBLE);
				installment.setText(product.installmentNumber + getString(R.string.category_details_installment_affix) 
						+ numFormat.format(product.installmentValue));
			}
			
		}
	}
	
	/********************
	 * Profunditiy View Pager
	 ********************/
	public static final class ProductDetailsPagerFragment extends Fragment {
		/**
		 * Only the URL goes into the arguments. The slider opens with the screen's current image
		 * list, read through getActivity().
		 */
		public static ProductDetailsPagerFragment newInstance(String imageUrl,Object[]list) {
			// Only the URL is stored in the arguments, so a fragment recreated from its saved
			// state still knows which image to load.
			ProductDetailsPagerFragment instance = new ProductDetailsPagerFragment();

			Bundle params = new Bundle();
			params.putString(IMAGE_URL_KEY, imageUrl);
			instance.setArguments(params);
			return instance;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The URL comes from the arguments saved by newInstance.
			String imageUrl = getArguments().getString(IMAGE_URL_KEY);
			
			RelativeLayout relative = new RelativeLayout(getActivity());
			
			// add progress bar
			ProgressBar progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
			// The progress bar is added before the image, so the image draws over it once it
			// loads.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			progress.setLayoutParams(params);
			
			// add image
			NetworkImageView image = new NetworkImageView(getActivity());
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
				     // The slider gets the activity's current image list, not just this page,
				     // along with the product name as title.
				     Intent intent = new Intent(getActivity(), ImageSliderActivity.class);
				     intent.putExtra("VIEW_PAGER_LIST", ((ProductDetailsActivity) getActivity()).mPagerAdapter.imagesList.toArray());
				     intent.putExtra("VIEW_PAGER_TITLE", ((ProductDetailsActivity) getActivity()).product.name); 
				     startActivityForResult(intent, 19928);
				}
			});
			
			image.setImageUrl(imageUrl, VolleyRequestFacade.getImageLoader());
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			image.setLayoutParams(params);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			// Registers this image view for sharing when it shows the URL recorded from position
			// 0.
			if(imageUrl != null && imageUrl.equals(((ProductDetailsActivity) getActivity()).imageURLMain)){
				((ProductDetailsActivity) getActivity()).imageViewMain = image;
			}
			
			// Order matters: the later child draws on top.
			relative.addView(progress);
			relative.addView(image);
			return relative;
		}
		
	}
	
	/**********************************
	 * Adapters
	 **********************************/	
	public final class ProductDetailsPagerAdapter extends FragmentStatePagerAdapter implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Replaced wholesale by the size and colour click handlers and by the SKU reply, each
		 * followed by notifyDataSetChanged.
		 */
		public List<String> imagesList = new ArrayList<String>();
		
		public ProductDetailsPagerAdapter() {
			// Uses the activity's support fragment manager, so this adapter can only be created
			// from within the activity.
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			return imagesList.size();
		}
		
		@Override
		public Fragment getItem(int position) {
			// Records the first URL before the fragment exists, so that fragment's onCreateView
			// can match it and register its image view.
			if(position == 0)
				imageURLMain = imagesList.get(position);
				
			return ProductDetailsPagerFragment.newInstance(imagesList.get(position),imagesList.toArray());
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every fragment as gone makes notifyDataSetChanged rebuild all pages, so a
			// new image list replaces the old images instead of keeping stale fragments.
			return POSITION_NONE;
		}
	}

	
	/**
	 * Adapter que representa os tamanhos possiveis para cada item
	 */
	private class SizeRecyclerAdapter extends RecyclerView.Adapter <SizeRecyclerAdapter.ViewHolder>{

		/**
		 * Size groups built from the SKU reply; each inner list holds the SKUs, one per colour,
		 * sharing a size.
		 */
		private List<List<ProductSkuModel>> nestedProductSkuList = new ArrayList<List<ProductSkuModel>>();
		
		/**
		 * Index of the selected group; it starts at 0, matching the default chosen in the SKU
		 * reply.
		 */
		private int currentSelectedPosition;
		
		public class ViewHolder extends RecyclerView.ViewHolder{
			public TextView sizeLabel;
			public View border;
			
			public ViewHolder(View itemLayoutView) {
				super(itemLayoutView);
		        border = itemLayoutView.findViewById(R.id.product_details_size_list_item_border);
				sizeLabel = (TextView) itemLayoutView.findViewById(R.id.product_details_size_list_item_label);
		    }
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_details_size_list_item, null);
		    return new ViewHolder(itemLayoutView);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position) {
			// The label and the images come from the group's first SKU; every SKU in a group has
			// the same size.
			final List<ProductSkuModel> productSkuList = nestedProductSkuList.get(position);
			final ProductSkuModel productSku = productSkuList.get(0);
			
			viewHolder.sizeLabel.setText(productSkuList.get(0).size);
			
			// The selected size gets a black border with white text on black; the others get a
			// gray border with black text on white.
			if(position == currentSelectedPosition) {
				viewHolder.border.setBackgroundResource(R.drawable.black_border);
				viewHolder.sizeLabel.setBackgroundColor(Color.BLACK);
				viewHolder.sizeLabel.setTextColor(Color.WHITE);
			} else {
				viewHolder.border.setBackgroundResource(R.drawable.gray_border);
				viewHolder.sizeLabel.setBackgroundColor(ProductDetailsActivity.this.getResources().getColor(android.R.color.white));
				viewHolder.sizeLabel.setTextColor(Color.BLACK);
			}
			
			viewHolder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a size shows its first SKU's images, marks it selected and gives the
					// colour list this group, with the selection reset to 0. Tapping the second of
					// [P, P] and [M] selects M and its only colour.
					mPagerAdapter.imagesList = productSku.imagesURLs;
					mPagerAdapter.notifyDataSetChanged();
					
					// position comes from the bind call; notifyDataSetChanged rebinds every row,
					// so the listeners are renewed with current positions.
					currentSelectedPosition = position;
					SizeRecyclerAdapter.this.notifyDataSetChanged();
					
					mColorAdapter.productSkuList = productSkuList;
					mColorAdapter.currentSelectedPosition = 0;
					mColorAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getItemCount() {
			return nestedProductSkuList.size();
		}
	}
	
	/**
	 * Adapter que representa os tamanhos possiveis para cada item
	 */
	private final class SizeAdapter extends BaseAdapter {
		
		private List<List<ProductSkuModel>> nestedProductSkuList = new ArrayList<List<ProductSkuModel>>();
		
		private int currentSelectedPosition;
		
		@Override
		public int getCount() {
			return nestedProductSkuList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
		        LayoutInflater vi = getLayoutInflater();
		        v = vi.inflate(R.layout.product_details_size_list_item, null);      
		    }
			
			final List<ProductSkuModel> productSkuList = nestedProductSkuList.get(position);
			final ProductSkuModel productSku = productSkuList.get(0);
		    
			// Seta o tamanho caso exista
			View border = v.findViewById(R.id.product_details_size_list_item_border);
			TextView sizeLabel = (TextView) v.findViewById(R.id.product_details_size_list_item_label);
			sizeLabel.setText(productSkuList.get(0).size);
			
			if(position == currentSelectedPosition) {
				border.setBackgroundResource(R.drawable.black_border);
				sizeLabel.setBackgroundColor(Color.BLACK);
				sizeLabel.setTextColor(Color.WHITE);
			} else {
				border.setBackgroundResource(R.drawable.gray_border);
				sizeLabel.setBackgroundColor(ProductDetailsActivity.this.getResources().getColor(android.R.color.white));
				sizeLabel.setTextColor(Color.BLACK);
			}
			
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPagerAdapter.imagesList = productSku.imagesURLs;
					mPagerAdapter.notifyDataSetChanged();
					
					currentSelectedPosition = position;
					SizeAdapter.this.notifyDataSetChanged();
					
					mColorAdapter.productSkuList = productSkuList;
					mColorAdapter.currentSelectedPosition = 0;
					mColorAdapter.notifyDataSetChanged();
				}
			});
			
		    return v;
		}
	}
	
	/**
	 * Adapter que representa as cores possiveis para cada item
	 */
	private class ColorRecyclerAdapter extends RecyclerView.Adapter<ColorRecyclerAdapter.ViewHolder>{

		/**
		 * SKUs of the selected size group, one per colour.
		 */
		private List<ProductSkuModel> productSkuList = new ArrayList<ProductSkuModel>();
		
		/**
		 * Read by add-to-cart to pick the SKU; the size adapter resets it to 0 whenever the group
		 * changes.
		 */
		private int currentSelectedPosition;
		
		public class ViewHolder extends RecyclerView.ViewHolder{
			public NetworkImageView image;
			public View border;
			
			public ViewHolder(View itemLayoutView) {
				super(itemLayoutView);
		        border = itemLayoutView.findViewById(R.id.product_details_color_list_item_border);
		        image = (NetworkImageView) itemLayoutView.findViewById(R.id.product_details_color_list_item_image);
		    }
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_details_color_list_item, null);
		    return new ViewHolder(itemLayoutView);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position) {
			// Only the border marks the selected colour; the swatch is the SKU's iconColor image.
			final ProductSkuModel productSku = productSkuList.get(position);
			
			if(position == currentSelectedPosition) {
				viewHolder.border.setBackgroundResource(R.drawable.black_border);
			} else {
				viewHolder.border.setBackgroundResource(R.drawable.gray_border);
			}
			
			viewHolder.image.setImageUrl(productSku.iconColor, VolleyRequestFacade.getImageLoader());
			
			viewHolder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A colour tap changes only the pager images and the selected index; the size
					// selection stays as it is.
					mPagerAdapter.imagesList = productSku.imagesURLs;
					mPagerAdapter.notifyDataSetChanged();
					
					currentSelectedPosition = position;
					ColorRecyclerAdapter.this.notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getItemCount() {
			return productSkuList.size();
		}
	}
	
	/**
	 * Adapter que representa as cores de cada item
	 */
	private final class ColorAdapter extends BaseAdapter {
		
		private List<ProductSkuModel> productSkuList = new ArrayList<ProductSkuModel>();
		
		private int currentSelectedPosition;
		
		@Override
		public int getCount() {
			return productSkuList.size();
		}
		
		@Override
		public Object getItem(int position) {
		    return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
		        LayoutInflater vi = getLayoutInflater();
		        v = vi.inflate(R.layout.product_details_color_list_item, null);      
		    }
			
			final ProductSkuModel productSku = productSkuList.get(position);
		    
			// Destaca a cor selecionada
			View border = v.findViewById(R.id.product_details_color_list_item_border);
			if(position == currentSelectedPosition) {
				border.setBackgroundResource(R.drawable.black_border);
			} else {
				border.setBackgroundResource(R.drawable.gray_border);
			}
			
			// Seta a imagem da cor
			NetworkImageView image = (NetworkImageView) v.findViewById(R.id.product_details_color_list_item_image);
			image.setImageUrl(productSku.iconColor, VolleyRequestFacade.getImageLoader());
			
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPagerAdapter.imagesList = productSku.imagesURLs;
					mPagerAdapter.notifyDataSetChanged();
					
					currentSelectedPosition = position;
					ColorAdapter.this.notifyDataSetChanged();
				}
			});
			
		    return v;
		}
	}
	
	/**
	 * Adapter que representa os itens do carrinho
	 */
	private final class CartUpdatedAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return 20;
		}
		
		@Override
		public Object getItem(int position) {
		    return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
		        LayoutInflater vi = getLayoutInflater();
		        v = vi.inflate(R.layout.cart_updated_list_item, null);
		    }
			
			CartModel cart = SessionManager.getInstance().getCart();
			if(cart != null){
				List<CartItemModel> cartItems = cart.cartItems;
				
				NetworkImageView image = (NetworkImageView) v.findViewById(R.id.cart_updated_list_item_image);
				TextView value = (TextView) v.findViewById(R.id.cart_updated_list_item_value);
				
				if(cartItems != null && position < cartItems.size()){
					CartItemModel cartItem = cartItems.get(position);
					ProductModel product = cartItem.product;
					
					image.setImageUrl(product.imageURL, VolleyRequestFacade.getImageLoader());
					
					NumberFormat numFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
					value.setText(numFormat.format(cartItem.linePriceUnit));
				} else {
					image.setImageUrl("", VolleyRequestFacade.getImageLoader());
					value.setText("");
				}
			}
			
		    return v;
		}
	}
	
	/**
	 * Adapter que representa os itens do carrinho
	 */
	public class CartUpdateRecyclerAdapter extends RecyclerView.Adapter <CartUpdateRecyclerAdapter.ViewHolder>{

		public class ViewHolder extends RecyclerView.ViewHolder{
			public NetworkImageView image;
			public TextView value;
			
			public ViewHolder(View itemLayoutView) {
				super(itemLayoutView);
				image = (NetworkImageView) itemLayoutView.findViewById(R.id.cart_updated_list_item_image);
				value = (TextView) itemLayoutView.findViewById(R.id.cart_updated_list_item_value);
		    }
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_updated_list_item, null);
		    return new ViewHolder(itemLayoutView);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position) {
			// Rows read the session cart at bind time. With no cart the row is left as it was;
			// rows past the item count get an empty image URL and an empty price.
			CartModel cart = SessionManager.getInstance().getCart();
			if(cart != null){
				List<CartItemModel> cartItems = cart.cartItems;
				
				if(cartItems != null && position < cartItems.size()){
					CartItemModel cartItem = cartItems.get(position);
					ProductModel product = cartItem.product;
					
					viewHolder.image.setImageUrl(product.imageURL, VolleyRequestFacade.getImageLoader());
					
					NumberFormat numFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
					viewHolder.value.setText(numFormat.format(cartItem.linePriceUnit));
				} else {
					viewHolder.image.setImageUrl("", VolleyRequestFacade.getImageLoader());
					viewHolder.value.setText("");
				}
			}
		}

		@Override
		public int getItemCount() {
			// Fixed at 20, the same as the cart limit enforced by add-to-cart.
			return 20;
		}
	}
	
	/**
	 * Cria os menus de opcao
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds the share item.
		getMenuInflater().inflate(R.menu.product_details_menu, menu);
		return true;
	}
	
	/**
	 * Trata a selecao de itens
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;
		// Opened from favourites on a large-size screen, where large means exactly the LARGE size
		// class and not XLARGE, any menu item, up included, starts the featured categories screen
		// instead.
		if (isFromFavorite && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			Intent intent = new Intent(this, FeaturedCategoriesActivity.class);
			startActivity(intent);
			result = true;
		} else {
			if(item.getItemId() == R.id.featured_categories_menu_share){
				// Always writes to the same file name in the public Pictures directory, so each
				// share overwrites the last one.
				File fileOut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "vitrineShare.png");
				FileOutputStream pngFileOutputStream = null;
				try {
					// Any exception here, such as a drawable that is not a BitmapDrawable or
					// imageViewMain still unset, ends the method with false and nothing is shared.
					Bitmap bitmap = ((BitmapDrawable)imageViewMain.getDrawable()).getBitmap();
					pngFileOutputStream = new FileOutputStream(fileOut);
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngFileOutputStream);
				} catch(Exception e){
					e.printStackTrace();
					return false;
				} finally {
					// Closes the stream on both paths; a failed close is only printed, since the
					// share may still go ahead.
					if(pngFileOutputStream != null){
						try {
							pngFileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// The text carries the product name and a link path built from the id and the name
				// with spaces as hyphens; id 7 named Camisa Azul gives 7--Camisa-Azul.
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Veja \""+product.name+"\" em: \nhttp://www.loja.example/" + product.productId + "--" + product.name.replace(" ", "-")+" \n\n (Loja Exemplo para Android)");
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileOut));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Dá uma olhada...");
				sendIntent.setType("image/png");
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(sendIntent, "Compartilhar com..."));
				result = true;
			} else {
				// Items other than share, such as up, go to the base class.
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}

}
