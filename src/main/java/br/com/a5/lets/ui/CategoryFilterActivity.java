/*
 * Lets the user pick product filters (brand, size, category, color, print, occasion, price range
 * and sort order) and returns them to the caller as a result intent. onCreate reads the current
 * choices from the launching intent's extras into the selected lists, marks each filter button as
 * active or inactive, and wires every button to onClick. Each filter button opens a dialog whose
 * options come from a cached array or, if that array is still null, from a VolleyRequestFacade
 * request that fills the cache. When a search query is present, the option lists come from the
 * intent instead, so prints and occasions start as empty arrays and are never fetched.
 * submitFilter packs the lists, price bounds and order into an intent under the same keys onCreate
 * reads.
 */
package br.com.a5.lets.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.model.BrandModel;
import br.com.a5.lets.model.CategoryModel;
import br.com.a5.lets.model.ColorModel;
import br.com.a5.lets.model.PriceModel;
import br.com.a5.lets.model.PrintModel;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.SeasonModel;
import br.com.a5.lets.model.SizeModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.ImageViewGridAdapter;
import br.com.a5.lets.widget.RangeSeekBar;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filter screen; it is its own click listener for the filter, clear and submit buttons, and the
 * result set with RESULT_OK is how the chosen filter leaves this screen.
 */
public class CategoryFilterActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Category key from the intent, passed to every VolleyRequestFacade filter request so the
	 * server returns options for that category.
	 */
	private String category;
	/**
	 * Each *Response array caches the options for one filter; null means "not fetched yet" and
	 * triggers a request, while an empty array shows the "none available" message without a
	 * request.
	 */
	private BrandModel[] brandResponse = null;
	/**
	 * Each *Selected list holds the user's current picks for one filter. Dialogs edit it in place
	 * as items are toggled, and List.contains/remove match entries by the models' equals.
	 */
	private List<BrandModel> brandsSelected = new ArrayList<BrandModel>();

	private SizeModel[] sizeResponse = null;
	private List<SizeModel> sizesSelected = new ArrayList<SizeModel>();

	private CategoryModel[] categoriesResponse = null;
	private List<CategoryModel> categoriesSelected = new ArrayList<CategoryModel>();

	/**
	 * Flattened child categories, filled only in search mode, from which categoriesResponse is
	 * rebuilt.
	 */
	private List<CategoryModel> categories = new ArrayList<CategoryModel>();

	private PrintModel[] printsResponse = null;
	private List<PrintModel> printsSelected = new ArrayList<PrintModel>();

	private ColorModel[] colorsResponse = null;
	private List<ColorModel> colorsSelected = new ArrayList<ColorModel>();

	private SeasonModel[] momentsResponse = null;
	private List<SeasonModel> momentsSelected = new ArrayList<SeasonModel>();
	
	/**
	 * Search text from the intent; when non-empty it switches option sources to the intent and the
	 * category dialog to single choice, and it is echoed back in the result intent.
	 */
	private String query;

	/**
	 * Price bounds; null means no bound. The intent carries 0 for "absent", which onCreate
	 * converts back to null.
	 */
	private Long minPrice;
	private Long maxPrice;
	/**
	 * Sort code: 0 to 4 map to the five radio buttons; any other value leaves the group unchecked.
	 */
	private Integer order;

	/**
	 * Preselected index for the single-choice category dialog; -1 means no row starts checked.
	 */
	private Integer selectedCategory = -1;

	/**
	 * Restores the filter state passed in the launching intent and sets up the screen. getExtras()
	 * is dereferenced without a null check, so the caller must always attach extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.analyticsDataSyncer("Android - Filtro de Categoria");

		setContentView(R.layout.category_filter);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.filter_by);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}



		// Read before the option lists because a non-empty query decides whether those lists come
		// from the intent or from the network later.
		query = getIntent().getExtras().getString("SEARCH_QUERY");
		
		if(query!=null&&!query.isEmpty()){
			// Serializable arrays come back as Object[], so each element is cast into a typed
			// array; a missing key leaves the cache null and the dialog will fetch from the
			// server.
			Object[] brandsParam = (Object[]) getIntent().getExtras().getSerializable("LIST_FOR_FILTER_BRANDS");
			if(brandsParam!=null){
				brandResponse = new BrandModel[brandsParam.length];
				for (int i = 0; i < brandsParam.length; i++) {
					brandResponse[i] = (BrandModel)brandsParam[i];
				}
			}
			
			Object[] sizesParam = (Object[]) getIntent().getExtras().getSerializable("LIST_FOR_FILTER_SIZES");
			if(sizesParam!=null){
				sizeResponse = new SizeModel[sizesParam.length];
				for (int i = 0; i < sizesParam.length; i++) {
					sizeResponse[i] = (SizeModel)sizesParam[i];
				}
			}
			
			Object[] categoriesParam = (Object[]) getIntent().getExtras().getSerializable("LIST_FOR_FILTER_CATEGORIES");
			if(categoriesParam!=null){
				categoriesResponse = new CategoryModel[categoriesParam.length];
				for (int i = 0; i < categoriesParam.length; i++) {
					categoriesResponse[i] = (CategoryModel)categoriesParam[i];
				}
				// Replace the top-level categories with all of their children
				for(CategoryModel cat:categoriesResponse){
					categories.addAll(cat.getAllChilds());	
				}
				// Copies the flattened children into an array so the category dialog indexes child
				// entries; for example two parents with three and two children give an array of
				// five.
				categoriesResponse=new CategoryModel[categories.size()];
				for(int i=0;i<categories.size();i++){
					categoriesResponse[i]=categories.get(i);
				}
				
			}			
			Object[] colorsParam = (Object[]) getIntent().getExtras().getSerializable("LIST_FOR_FILTER_COLORS");
			if(colorsParam!=null){
				colorsResponse = new ColorModel[colorsParam.length];
				for (int i = 0; i < colorsParam.length; i++) {
					colorsResponse[i] = (ColorModel)colorsParam[i];
				}	
			}			
			// Non-null empty arrays mark these two filters as already loaded with nothing in them,
			// so their dialogs show the "none available" message instead of making a request.
			printsResponse = new PrintModel[]{};			
			momentsResponse = new SeasonModel[]{};
		}
		
		// DEFAULT is the value used when no order was passed. It matches no case below, so no radio
		// button starts checked; clearFilter resets to the same value.
		order = getIntent().getExtras().getInt("ORDER_BY_CHOICE", ProductModel.SortingRule.DEFAULT.ordinal());

		category = getIntent().getExtras().getString("CATEGORY_KEY");
		// getLong returns 0 when the key is missing or holds null, which is why 0 is then mapped
		// to null; a real bound of 0 is therefore treated as no bound.
		minPrice = getIntent().getExtras().getLong("FILTER_BY_PRECO_MIM");
		maxPrice = getIntent().getExtras().getLong("FILTER_BY_PRECO_MAX");

		if (minPrice == 0L) {
			minPrice = null;
		}
		if (maxPrice == 0L) {
			maxPrice = null;
		}

		// Previously chosen values, as written by saveFilterOnIntent; each is copied into its
		// mutable list so dialogs can add and remove entries.
		Object[] brands = (Object[]) getIntent().getExtras().getSerializable("FILTER_BY_MARCA");

		if (brands != null) {
			for (Object m : brands) {
				brandsSelected.add(((BrandModel) m));
			}
		}

		Object[] chosenCategories = (Object[]) getIntent().getExtras().getSerializable("FILTER_BY_CATEGORIA");

		if (chosenCategories != null) {
			for (Object m : chosenCategories) {
				categoriesSelected.add(((CategoryModel) m));
			}
		}

		Object[] sizes = (Object[]) getIntent().getExtras().getSerializable("FILTER_BY_TAMANHO");

		if (sizes != null) {
			for (Object m : sizes) {
				sizesSelected.add(((SizeModel) m));
			}
		}

		Object[] seasons = (Object[]) getIntent().getExtras().getSerializable("FILTER_BY_OCASIAO");

		if (seasons != null) {
			for (Object m : seasons) {
				momentsSelected.add(((SeasonModel) m));
			}
		}

		Object[] colors = (Object[]) getIntent().getExtras().getSerializable("FILTER_BY_COR");

		if (colors != null) {
			for (Object m : colors) {
				colorsSelected.add(((ColorModel) m));
			}
		}

		Object[] prints = (Object[]) getIntent().getExtras().getSerializable("FILTER_BY_PRINT");

		if (prints != null) {
			for (Object m : prints) {
				printsSelected.add(((PrintModel) m));
			}
		}

		TextView submitFilter = (TextView) findViewById(R.id.submitFilter);
		TextView clearFilter = (TextView) findViewById(R.id.clearFilter);

		TextView brandButton = (TextView) findViewById(R.id.buttonFilterByBrand);
		TextView sizeButton = (TextView) findViewById(R.id.buttonFilterBySize);
		TextView priceButton = (TextView) findViewById(R.id.buttonFilterByPrice);
		TextView categoryButton = (TextView) findViewById(R.id.buttonFilterByCategory);
		TextView colorButton = (TextView) findViewById(R.id.buttonFilterByColor);
		TextView momentButton = (TextView) findViewById(R.id.buttonFilterByMoment);

		TextView printButton = (TextView) findViewById(R.id.buttonFilterByPrint);

		// A black button shows that its filter already has a selection; this is the same rule each
		// dialog's OK handler applies later.
		if (brandsSelected != null && !brandsSelected.isEmpty()) {
			CategoryFilterActivity.this.setBlackBG(brandButton);
		}

		if (minPrice != null || maxPrice != null) {
			CategoryFilterActivity.this.setBlackBG(priceButton);
		}

		if (sizesSelected != null && !sizesSelected.isEmpty()) {
			CategoryFilterActivity.this.setBlackBG(sizeButton);
		}

		if (categoriesSelected != null && !categoriesSelected.isEmpty()) {
			CategoryFilterActivity.this.setBlackBG(categoryButton);
		}

		if (colorsSelected != null && !colorsSelected.isEmpty()) {
			CategoryFilterActivity.this.setBlackBG(colorButton);
		}

		if (printsSelected != null && !printsSelected.isEmpty()) {
			CategoryFilterActivity.this.setBlackBG(printButton);
		}

		if (momentsSelected != null && !momentsSelected.isEmpty()) {
			CategoryFilterActivity.this.setBlackBG(momentButton);
		}

		// All nine buttons share onClick, which dispatches on the view id.
		submitFilter.setOnClickListener(this);
		clearFilter.setOnClickListener(this);
		brandButton.setOnClickListener(this);
		sizeButton.setOnClickListener(this);
		priceButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		colorButton.setOnClickListener(this);
		momentButton.setOnClickListener(this);
		printButton.setOnClickListener(this);

		RadioGroup radioOrder = (RadioGroup) findViewById(R.id.radioGroupOrder);

		// Selects the radio button for a restored sort code; codes outside 0 to 4, such as the
		// DEFAULT fallback, check nothing.
		switch (order) {
		case 0:
			radioOrder.check(R.id.radioMoreRecently);
			break;
		case 1:
			radioOrder.check(R.id.radioPriceLowest);
			break;
		case 2:
			radioOrder.check(R.id.radioPriceHighest);
			break;
		case 3:
			radioOrder.check(R.id.radioNameAZ);
			break;
		case 4:
			radioOrder.check(R.id.radioNameZA);
			break;
		}

		dismissProgressDialog();
	}

	/**
	 * Shows the progress dialog before dispatching; each branch of the show*, clearFilter and
	 * submitFilter methods ends by dismissing it, including the error paths.
	 */
	public void onClick(View v) {
		showProgressDialog();

		switch (v.getId()) {
		case R.id.buttonFilterByBrand: {
			showBrands();
			break;
		}
		case R.id.buttonFilterBySize: {
			showSizes();
			break;
		}
		case R.id.buttonFilterByPrint: {
			showPrints();
			break;
		}
		case R.id.buttonFilterByCategory: {
			showCategories();
			break;
		}
		case R.id.buttonFilterByColor: {
			showColors();
			break;
		}
		case R.id.buttonFilterByMoment: {
			showMoments();
			break;
		}
		case R.id.buttonFilterByPrice: {
			showPrices();
			break;
		}
			case R.id.clearFilter: {
			clearFilter();
			break;
		}
			case R.id.submitFilter: {
			submitFilter();
			break;
		}
		}
	}

	/**
	 * Shows the print dialog from the cache, or fetches the prints first when the cache is still
	 * null.
	 */
	private void showPrints() {

		if (printsResponse != null) {
			showPrints(printsResponse);
		} else {

			VolleyRequestFacade.getFilterPrints(category, new VolleyRequestFacade.VolleyResponseListener<PrintModel[]>() {
				@Override
				public void onResponse(PrintModel[] response) {
					// An empty or null reply is routed to the error handler, so prints, unlike the
					// other filters, leave the cache null and show an error alert instead of an
					// empty-list message.
					if (response != null && response.length > 0) {
						printsResponse = response;
						showPrints(response);
					} else {
						onErrorResponse(null);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					dismissProgressDialog();
					ComponentCreator.createAlertDialog(CategoryFilterActivity.this,
							CategoryFilterActivity.this.getResources().getString(R.string.err_get_prints));
				}
			});
		}
	}

	/**
	 * Builds the print picker: an empty array shows a "no prints" message, otherwise a grid of
	 * images whose taps toggle membership in printsSelected.
	 */
	private void showPrints(final PrintModel[] response) {

		if (response != null && response.length <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_print);
			CategoryFilterActivity.this.dismissProgressDialog();
			dialog.setPositiveButton("OK", null);
			dialog.setMessage("Nenhuma estampa disponível para filtro.");
			dialog.show();

		} else {

			final GridView printsDisponiveis = (GridView) LayoutInflater.from(CategoryFilterActivity.this).inflate(R.layout.filter_color, null);
			printsDisponiveis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Indexes the cached field rather than the parameter; both callers set
					// printsResponse to the same array before this dialog is built.
					PrintModel print = printsResponse[position];
					if (printsSelected.contains(print)) {
						// The tapped cell is highlighted or cleared immediately and the list
						// changes right away, not on OK.
						view.setBackgroundColor(CategoryFilterActivity.this.getResources().getColor(android.R.color.transparent));
						printsSelected.remove(print);
					} else {
						view.setBackgroundColor(CategoryFilterActivity.this.getResources().getColor(R.color.lets_color));
						printsSelected.add(print);
					}
				}
			});

			// The adapter is given the selected list as well as the options.
			printsDisponiveis.setAdapter(new ImageViewGridAdapter(CategoryFilterActivity.this, Arrays.asList(printsResponse), printsSelected));

			final AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);

			dialog.setView(printsDisponiveis);

			// OK only refreshes the print button's style from the current list; the selections
			// were already stored while tapping.
			dialog.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					TextView printsButton = (TextView) CategoryFilterActivity.this.findViewById(R.id.buttonFilterByPrint);

					if (printsSelected != null && !printsSelected.isEmpty()) {
						CategoryFilterActivity.this.setBlackBG(printsButton);
					} else {
						CategoryFilterActivity.this.setTransparentBG(printsButton);
					}

					dialog.dismiss();
				}
			});

			dialog.setTitle(R.string.filter_by_print);
			dialog.create();
			dialog.show();
			CategoryFilterActivity.this.dismissProgressDialog();
		}
	}

	/**
	 * Shows the brand dialog from the cache, or fetches brands first when the cache is null.
	 */
	private void showBrands() {

		if (brandResponse != null) {
			showBrands(brandResponse);
		} else {

			VolleyRequestFacade.getFilterBrands(category, new VolleyRequestFacade.VolleyResponseListener<BrandModel[]>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissProgressDialog();
					ComponentCreator.createAlertDialog(CategoryFilterActivity.this,
							CategoryFilterActivity.this.getResources().getString(R.string.err_get_brands));
				}

				@Override
				public void onResponse(BrandModel[] response) {
					// The reply is cached even when empty, so later taps reuse it and showBrands
					// shows the "no brands" message without a new request.
					brandResponse = response;
					showBrands(response);
				}
			});
		}
	}

	/**
	 * Builds a multi-choice list of brand names whose checked states mirror brandsSelected, or a
	 * "no brands" message when the array is null or empty.
	 */
	private void showBrands(final BrandModel[] response) {

		if (response == null || response.length <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_brand);
			CategoryFilterActivity.this.dismissProgressDialog();
			dialog.setPositiveButton("OK", null);
			dialog.setMessage("Nenhuma marca disponível para filtro.");
			dialog.show();

		} else {
			CharSequence[] marcasDisponiveis = new String[response.length];

			for (int i = 0; i < response.length; i++) {
				marcasDisponiveis[i] = response[i].brand;
			}

			// Initial checkbox states: index i is checked when response[i] is already in
			// brandsSelected, so reopening the dialog shows the earlier picks.
			boolean[] marcasSelecionadas = new boolean[response.length];

			for (int i = 0; i < marcasDisponiveis.length; i++) {
				boolean has = false;
				if (brandsSelected != null && brandsSelected.contains(response[i])) {
					has = true;
				}
				marcasSelecionadas[i] = has;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_brand);
			// Checking adds the brand and unchecking removes it; because initial states mirror the
			// list, a brand is not added twice through this dialog alone.
			dialog.setMultiChoiceItems(marcasDisponiveis, marcasSelecionadas, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {

					if (isChecked) {
						brandsSelected.add(response[which]);
					} else {
						if (brandsSelected.contains(response[which])) {
							brandsSelected.remove(response[which]);
						}
					}
				}
			});

			// Recomputes the brand button style on OK: black when at least one brand is chosen,
			// transparent otherwise.
			dialog.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					TextView brandButton = (TextView) CategoryFilterActivity.this.findViewById(R.id.buttonFilterByBrand);

					if (brandsSelected != null && !brandsSelected.isEmpty()) {
						CategoryFilterActivity.this.setBlackBG(brandButton);
					} else {
						CategoryFilterActivity.this.setTransparentBG(brandButton);
					}

					dialog.dismiss();
				}
			});

			dialog.create();
			dialog.show();
			CategoryFilterActivity.this.dismissProgressDialog();
		}
	}

	/**
	 * Shows the category dialog from the cache, or fetches categories first when the cache is
	 * null; in search mode the cache was already filled in onCreate.
	 */
	private void showCategories() {

		if (categoriesResponse != null) {
			showCategories(categoriesResponse);
		} else {

			VolleyRequestFacade.getFilterCategories(category, new VolleyRequestFacade.VolleyResponseListener<CategoryModel[]>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissProgressDialog();
					ComponentCreator.createAlertDialog(CategoryFilterActivity.this,
							CategoryFilterActivity.this.getResources().getString(R.string.err_get_category));
				}

				@Override
				public void onResponse(CategoryModel[] response) {
					categoriesResponse = response;
					showCategories(response);
				}
			});
		}
	}

	/**
	 * Builds the category picker: multiple choice normally, single choice when a search query is
	 * present, or a "no categories" message when the array is null or empty.
	 */
	private void showCategories(final CategoryModel[] response) {

		if (response == null || response.length <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_category);
			CategoryFilterActivity.this.dismissProgressDialog();
			dialog.setPositiveButton("OK", null);
			dialog.setMessage("Nenhuma categoria disponível para filtro.");
			dialog.show();

		} else {

			CharSequence[] categoriasDisponiveis = new String[response.length];

			for (int i = 0; i < response.length; i++) {
				categoriasDisponiveis[i] = response[i].getDescriptionForLabel();
			}

			boolean[] categoriasSelecionadas = new boolean[response.length];

			// Also records the matching index for the single-choice mode; with several matches the
			// last one wins, for example matches at 1 and 4 leave selectedCategory at 4.
			for (int i = 0; i < categoriasDisponiveis.length; i++) {
				boolean has = false;
				if (categoriesSelected != null && categoriesSelected.contains(response[i])) {
					has = true;
					selectedCategory = i;
				}
				categoriasSelecionadas[i] = has;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_category);
			// Without a search query any number of categories may be toggled, like the other
			// multi-choice filters.
			if(query==null||query.isEmpty()){
			dialog.setMultiChoiceItems(categoriasDisponiveis, categoriasSelecionadas, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						categoriesSelected.add(response[which]);
					} else {
						if (categoriesSelected.contains(response[which])) {
							categoriesSelected.remove(response[which]);
						}
					}
				}
			});
			}else{
				// In search mode the radio list preselects selectedCategory, or nothing when it is
				// -1.
				dialog.setSingleChoiceItems(categoriasDisponiveis, selectedCategory, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing before adding keeps exactly one category selected in search
						// mode, so tapping a second row replaces the first.
						categoriesSelected.clear();
						categoriesSelected.add(categoriesResponse[which]);
					}
				});
			}

			dialog.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					TextView categoryButton = (TextView) CategoryFilterActivity.this.findViewById(R.id.buttonFilterByCategory);

					if (categoriesSelected != null && !categoriesSelected.isEmpty()) {
						CategoryFilterActivity.this.setBlackBG(categoryButton);
					} else {
						CategoryFilterActivity.this.setTransparentBG(categoryButton);
					}

					dialog.dismiss();
				}
			});

			dialog.create();
			dialog.show();
			CategoryFilterActivity.this.dismissProgressDialog();
		}
	}

	/**
	 * Shows the size dialog from the cache, or fetches sizes first when the cache is null.
	 */
	private void showSizes() {

		if (sizeResponse != null) {
			showSizes(sizeResponse);
		} else {

			VolleyRequestFacade.getFilterSizes(category, new VolleyRequestFacade.VolleyResponseListener<SizeModel[]>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissProgressDialog();
					ComponentCreator.createAlertDialog(CategoryFilterActivity.this,
							CategoryFilterActivity.this.getResources().getString(R.string.err_get_sizes));

				}

				@Override
				public void onResponse(SizeModel[] response) {
					sizeResponse = response;
					showSizes(response);
				}
			});
		}
	}

	/**
	 * Builds a multi-choice list of size labels whose checked states mirror sizesSelected, or a
	 * "no sizes" message when the array is null or empty.
	 */
	private void showSizes(final SizeModel[] response) {

		if (response == null || response.length <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_size);
			CategoryFilterActivity.this.dismissProgressDialog();
			dialog.setPositiveButton("OK", null);
			dialog.setMessage("Nenhum tamanho disponível para filtro.");
			dialog.show();

		} else {

			CharSequence[] sizesDisponiveis = new String[response.length];

			for (int i = 0; i < response.length; i++) {
				sizesDisponiveis[i] = response[i].size;
			}

			boolean[] sizesSelecionadas = new boolean[response.length];

			for (int i = 0; i < sizesDisponiveis.length; i++) {
				boolean has = false;
				if (sizesSelected != null && sizesSelected.contains(response[i])) {
					has = true;
				}
				sizesSelecionadas[i] = has;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);

			dialog.setTitle(R.string.filter_by_size);
			dialog.setMultiChoiceItems(sizesDisponiveis, sizesSelecionadas, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {

					if (isChecked) {
						sizesSelected.add(response[which]);
					} else {
						if (sizesSelected.contains(response[which])) {
							sizesSelected.remove(response[which]);
						}
					}

				}
			});

			dialog.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					TextView sizeButton = (TextView) CategoryFilterActivity.this.findViewById(R.id.buttonFilterBySize);

					if (sizesSelected != null && !sizesSelected.isEmpty()) {
						CategoryFilterActivity.this.setBlackBG(sizeButton);
					} else {
						CategoryFilterActivity.this.setTransparentBG(sizeButton);
					}

					dialog.dismiss();
				}
			});

			dialog.create();
			dialog.show();
			CategoryFilterActivity.this.dismissProgressDialog();
		}
	}

	/**
	 * Shows the occasion dialog from the cache, or fetches seasons first when the cache is null;
	 * in search mode the empty array set in onCreate skips the request.
	 */
	private void showMoments() {

		if (momentsResponse != null) {
			showMoments(momentsResponse);
		} else {

			VolleyRequestFacade.getFilterSeasons(category, new VolleyRequestFacade.VolleyResponseListener<SeasonModel[]>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissProgressDialog();
					ComponentCreator.createAlertDialog(CategoryFilterActivity.this,
							CategoryFilterActivity.this.getResources().getString(R.string.err_get_seasons));

				}

				@Override
				public void onResponse(SeasonModel[] response) {
					momentsResponse = response;
					showMoments(response);
				}
			});
		}
	}

	/**
	 * Same pattern as the other multi-choice filters with the branches reversed: a non-empty array
	 * builds the list from each season label, and anything else shows the "no occasions" message.
	 */
	private void showMoments(final SeasonModel[] response) {

		if (response != null && response.length > 0) {

			CharSequence[] momentsDisponiveis = new String[response.length];

			for (int i = 0; i < response.length; i++) {
				momentsDisponiveis[i] = response[i].season;
			}

			boolean[] momentsSelecionadas = new boolean[response.length];

			for (int i = 0; i < momentsDisponiveis.length; i++) {
				boolean has = false;
				if (momentsSelected != null && momentsSelected.contains(response[i])) {
					has = true;
				}
				momentsSelecionadas[i] = has;
			}

			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_moment);
			dialog.setMultiChoiceItems(momentsDisponiveis, momentsSelecionadas, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						momentsSelected.add(response[which]);
					} else {
						if (momentsSelected.contains(response[which])) {
							momentsSelected.remove(response[which]);
						}
					}
				}
			});

			dialog.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					TextView momentButton = (TextView) CategoryFilterActivity.this.findViewById(R.id.buttonFilterByMoment);

					if (momentsSelected != null && !momentsSelected.isEmpty()) {
						CategoryFilterActivity.this.setBlackBG(momentButton);
					} else {
						CategoryFilterActivity.this.setTransparentBG(momentButton);
					}

					dialog.dismiss();
				}
			});

			dialog.create();
			dialog.show();
			CategoryFilterActivity.this.dismissProgressDialog();
		} else {

			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_moment);
			CategoryFilterActivity.this.dismissProgressDialog();
			dialog.setPositiveButton("OK", null);
			dialog.setMessage("Nenhuma ocasião disponível para filtro.");
			dialog.show();
		}
	}

	/**
	 * Fetches the price range on every open; prices are never cached, unlike the other filters.
	 */
	private void showPrices() {

		VolleyRequestFacade.getFilterPrices(category, new VolleyRequestFacade.VolleyResponseListener<PriceModel[]>() {
			@Override
			public void onResponse(PriceModel[] response) {
				if (response != null && response.length > 0) {
					// Takes the first and last entries as the slider's lower and upper limits, so
					// the order of the reply sets the range; for example prices 20, 80, 150 give a
					// 20 to 150 slider.
					showPrices(response[0].price.intValue(), response[response.length - 1].price.intValue());
				} else {
					// An empty reply and a failed request both fall back to a 0 to 1000 slider, so
					// the dialog always opens.
					showPrices(0, 1000);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				showPrices(0, 1000);
			}
		});
	}

    /**
     * Builds the price dialog: a range slider between minValue and maxValue, two text fields that
     * echo the chosen bounds, and the saved bounds preselected.
     */
    private void showPrices(Integer minValue, Integer maxValue) {
        final TextView priceButton = (TextView) findViewById(R.id.buttonFilterByPrice);

        AlertDialog.Builder dialog;
        View view = LayoutInflater.from(CategoryFilterActivity.this).inflate(R.layout.filter_price, null);

        final TextView textViewMinValue = (TextView) view.findViewById(R.id.editTextMinValue);
        final TextView textViewMaxValue = (TextView) view.findViewById(R.id.editTextMaxValue);

        // Created in code and added to the container inflated from filter_price, since the layout
        // only supplies the holder.
        RangeSeekBar<Integer> range = new RangeSeekBar<>(minValue, maxValue, this);
        boolean hasPriceBound = false;

        // Saved bounds are applied to the slider and the text fields; hasPriceBound tracks whether
        // either exists so the button style matches on open.
        if (minPrice != null) {
            range.setSelectedMinValue(minPrice.intValue());
            textViewMinValue.setText(minPrice.toString());
            hasPriceBound = true;
        }

        if (maxPrice != null) {
            range.setSelectedMaxValue(maxPrice.intValue());
            textViewMaxValue.setText(maxPrice.toString());
            hasPriceBound = true;
        }

        // Any drag writes both bounds, so after one move neither minPrice nor maxPrice is null,
        // even if only one thumb moved.
        range.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                minPrice = minValue.longValue();
                maxPrice = maxValue.longValue();

                textViewMinValue.setText(minPrice.toString());
                textViewMaxValue.setText(maxPrice.toString());
            }
        });

        LinearLayout viewContainerForSeek = (LinearLayout) view.findViewById(R.id.containerForSeedBar);
        viewContainerForSeek.addView(range);

        // The button style is set when the dialog opens, based only on the bounds that existed
        // before any dragging.
        if (hasPriceBound) {
            setBlackBG(priceButton);
        } else {
            setTransparentBG(priceButton);
        }

        dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
        dialog.setView(view);

        // OK marks the price button active when either bound is set; the bounds themselves were
        // already stored by the slider listener.
        dialog.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (maxPrice == null && minPrice == null) {
                    setTransparentBG(priceButton);
                } else {
                    setBlackBG(priceButton);
                }
                dialog.dismiss();
            }
        });

        dialog.create();
        dialog.show();
        dismissProgressDialog();
    }

	/**
	 * Shows the color dialog from the cache, or fetches colors first when the cache is null.
	 */
	private void showColors() {

		if (colorsResponse != null) {
			showColors(colorsResponse);
		} else {

			VolleyRequestFacade.getFilterColors(category, new VolleyRequestFacade.VolleyResponseListener<ColorModel[]>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissProgressDialog();
					ComponentCreator.createAlertDialog(CategoryFilterActivity.this,
							CategoryFilterActivity.this.getResources().getString(R.string.err_get_colors));

				}

				@Override
				public void onResponse(ColorModel[] response) {
					colorsResponse = response;
					showColors(response);
				}
			});
		}
	}

	/**
	 * Builds the color picker as an image grid, following the same toggle and OK rules as the
	 * print grid, or shows a "no colors" message when the array is null or empty.
	 */
	private void showColors(final ColorModel[] response) {

		if (response == null || response.length <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);
			dialog.setTitle(R.string.filter_by_color);
			CategoryFilterActivity.this.dismissProgressDialog();
			dialog.setPositiveButton("OK", null);
			dialog.setMessage("Nenhuma cor disponível para filtro.");
			dialog.show();

		} else {

			final GridView coresDisponiveis = (GridView) LayoutInflater.from(CategoryFilterActivity.this).inflate(R.layout.filter_color, null);
			coresDisponiveis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Indexes the cached colorsResponse, which both callers set to the array
					// passed in.
					ColorModel color = colorsResponse[position];
					if (colorsSelected.contains(color)) {
						view.setBackgroundColor(CategoryFilterActivity.this.getResources().getColor(android.R.color.transparent));
						colorsSelected.remove(color);
					} else {
						view.setBackgroundColor(CategoryFilterActivity.this.getResources().getColor(R.color.lets_color));
						colorsSelected.add(color);
					}
				}
			});

			coresDisponiveis.setAdapter(new ImageViewGridAdapter(CategoryFilterActivity.this, Arrays.asList(colorsResponse), colorsSelected));

			final AlertDialog.Builder dialog = new AlertDialog.Builder(CategoryFilterActivity.this);

			dialog.setView(coresDisponiveis);

			dialog.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					TextView colorsButton = (TextView) CategoryFilterActivity.this.findViewById(R.id.buttonFilterByColor);

					if (colorsSelected != null && !colorsSelected.isEmpty()) {
						CategoryFilterActivity.this.setBlackBG(colorsButton);
					} else {
						CategoryFilterActivity.this.setTransparentBG(colorsButton);
					}

					dialog.dismiss();
				}
			});

			dialog.setTitle(R.string.filter_by_color);
			dialog.create();
			dialog.show();
			CategoryFilterActivity.this.dismissProgressDialog();
		}
	}

    /**
     * Resets every selection, the price bounds and the sort order to their empty defaults and
     * restores every button and the radio group to match; the cached option arrays are kept, so no
     * new requests follow.
     */
    private void clearFilter() {
	
		brandsSelected.clear();
		sizesSelected.clear();
		categoriesSelected.clear();
		colorsSelected.clear();
		momentsSelected.clear();
		printsSelected.clear();
		// Resetting to -1 makes the next single-choice category dialog open with nothing
		// preselected.
		selectedCategory = -1;
		// Restores the "no order" code used in onCreate; the default case below clears the radio
		// group for it.
		order = ProductModel.SortingRule.DEFAULT.ordinal();
		minPrice = null;
		maxPrice = null;
		
		TextView brandButton = (TextView) findViewById(R.id.buttonFilterByBrand);
		TextView priceButton = (TextView) findViewById(R.id.buttonFilterByPrice);
		TextView sizeButton = (TextView) findViewById(R.id.buttonFilterBySize);
		TextView categoryButton = (TextView) findViewById(R.id.buttonFilterByCategory);
		TextView colorButton = (TextView) findViewById(R.id.buttonFilterByColor);
		TextView seasonButton = (TextView) findViewById(R.id.buttonFilterByMoment);
		TextView printButton = (TextView) findViewById(R.id.buttonFilterByPrint);
	
		setTransparentBG(brandButton);
		setTransparentBG(priceButton);
		setTransparentBG(sizeButton);
		setTransparentBG(categoryButton);
		setTransparentBG(colorButton);
		setTransparentBG(seasonButton);
		setTransparentBG(printButton);
	
		RadioGroup radioOrder = (RadioGroup) findViewById(R.id.radioGroupOrder);
	
		// With order at the DEFAULT code this normally reaches the default branch and unchecks
		// every radio button.
		switch (order) {
			case 0:
				radioOrder.check(R.id.radioMoreRecently);
				break;
			case 1:
				radioOrder.check(R.id.radioPriceLowest);
				break;
			case 2:
				radioOrder.check(R.id.radioPriceHighest);
				break;
			case 3:
				radioOrder.check(R.id.radioNameAZ);
				break;
			case 4:
				radioOrder.check(R.id.radioNameZA);
				break;
			default:
				radioOrder.clearCheck();
		}
	
		dismissProgressDialog();
    }

	/**
	 * Returns the current filter to the caller and closes the screen.
	 */
	private void submitFilter(){
		dismissProgressDialog();
		RadioGroup radio = (RadioGroup) findViewById(R.id.radioGroupOrder);
		// The sort code is the checked button's position within the radio group, so the buttons'
		// order in the group must line up with the codes 0 to 4 mapped in onCreate for a saved
		// order to restore to the same button.
		order = radio.indexOfChild(findViewById(radio.getCheckedRadioButtonId()));
		// Lists are converted to typed arrays so they travel as Serializable extras that onCreate
		// can read back as Object[].
		Intent intent = saveFilterOnIntent(brandsSelected.toArray(new BrandModel[brandsSelected.size()]),
				sizesSelected.toArray(new SizeModel[sizesSelected.size()]),
				categoriesSelected.toArray(new CategoryModel[categoriesSelected.size()]),
				colorsSelected.toArray(new ColorModel[colorsSelected.size()]),
				printsSelected.toArray(new PrintModel[printsSelected.size()]),
				momentsSelected.toArray(new SeasonModel[momentsSelected.size()]),
				minPrice, maxPrice, order);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Inactive style: rounded transparent background with black text.
	 */
	private void setTransparentBG(TextView button) {
		button.setBackgroundResource(R.drawable.button_rounded_transp);
		button.setTextColor(Color.BLACK);
	}

	/**
	 * Active style: black background with white text, used whenever a filter has a selection or
	 * bound.
	 */
	private void setBlackBG(TextView button) {
		button.setBackgroundColor(Color.BLACK);
		button.setTextColor(Color.WHITE);
	}

	/**
	 * Writes every filter value under the same keys onCreate reads, so the result can be passed
	 * straight back into this screen to restore the selection.
	 */
	private Intent saveFilterOnIntent(BrandModel[] brandsSelected, SizeModel[] sizesSelected,
									  CategoryModel[] categoriesSelected, ColorModel[] colorsSelected,
									  PrintModel[] printsSelected, SeasonModel[] momentsSelected,
									  Long minPrice, Long maxPrice, Integer order) {
		Intent intent = new Intent();

		intent.putExtra("ORDER_BY_CHOICE", order);
		// A null bound is stored as a null Serializable extra; onCreate's getLong reads it as 0
		// and turns it back into null.
		intent.putExtra("FILTER_BY_PRECO_MIM", minPrice);
		intent.putExtra("FILTER_BY_PRECO_MAX", maxPrice);
		intent.putExtra("FILTER_BY_MARCA", brandsSelected);
		intent.putExtra("FILTER_BY_CATEGORIA", categoriesSelected);
		intent.putExtra("FILTER_BY_COR", colorsSelected);
		intent.putExtra("FILTER_BY_OCASIAO", momentsSelected);
		intent.putExtra("FILTER_BY_TAMANHO", sizesSelected);
		intent.putExtra("FILTER_BY_PRINT", printsSelected);
		// The query is passed through unchanged so the caller keeps the same search context.
		intent.putExtra("SEARCH_QUERY", query);

		return intent;
	}

	/**
	 * Returns true without inflating anything, so the options menu is shown with no items of its
	 * own.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
