/*
 * Tests the category product screen. openCategory starts it with the intent extras a home banner
 * or the drawer would send, then waits until the grid has an adapter. The tests cover paging,
 * switching between grid and list, "price from" display on recycled rows, opening a product,
 * failure when offline, and filtering after returning from a subcategory. Loads are awaited with
 * Device.waitUntil. The main looper is idled wherever binding or posted work must finish before an
 * assertion.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.model.ProductModel;

import launcher.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CategoryDetailsActivityTest extends AppTestCase {

    /** Opens a category as a home banner (with its style) or the drawer (without) does. */
    static CategoryDetailsActivity openCategory(String url, String name, String homeStyle) {
        // The extras are the category path, the title and the home style; openCategory's own
        // javadoc says a null style stands for the drawer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailsActivity.class);
        intent.putExtra("CATEGORY_KEY", url);
        intent.putExtra("PRESENTATION_NAME", name);
        intent.putExtra("HOME_STYLE_KEY", homeStyle);
        CategoryDetailsActivity category = (CategoryDetailsActivity) Device.start(intent);
        ListView grid = category.findViewById(R.id.category_details_grid);
        // The adapter is set only once products arrive, so a non-null adapter means the first page
        // has loaded.
        Device.waitUntil("the products", () -> grid.getAdapter() != null);
        return category;
    }

    @Test
    public void productsComeInPagesOfEighteenInGridOrListAndOneOpens() {
        openHome();
        CategoryDetailsActivity feminino = openCategory("feminino", "Feminino", "Home Mobile");
        ListView grid = feminino.findViewById(R.id.category_details_grid);
        assertEquals(18, productNames(grid).size());
        // Idling the main looper runs layout and posted work, so the grid has children to inspect.
        shadowOf(Looper.getMainLooper()).idle();
        // Each grid row is a ViewGroup of product cells. This takes the first cell of the first
        // row.
        View first = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
        // The swatch pager is found by tag, not by id.
        ViewPager swatches = (ViewPager) first.findViewWithTag("category_details_grid_item_content_pager");
        assertEquals(2, swatches.getAdapter().getCount());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.category_details_grid_item_content_right_button).getVisibility());

        // The last row is reselected on every poll, which keeps requesting the next page. The
        // condition holds at 20 products in 10 rows, two cells per row: the first page's 18 plus 2
        // more.
        Device.waitUntil("the second page", () -> {
            grid.setSelection(grid.getCount() - 1);
            return productNames(grid).size() == 20 && grid.getCount() == 10;
        });
        // Scrolling back through recycled rows, a reduced price still shows the former one.
        for (int row = 9; row >= 0; row--) {
            // Rows are selected from last to first, with the looper idled each time, so recycled
            // row views are rebound with other products.
            grid.setSelection(row);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < grid.getChildCount(); c++) {
                ViewGroup cells = (ViewGroup) grid.getChildAt(c);
                for (int i = 0; i < cells.getChildCount(); i++) {
                    String value = ((TextView) cells.getChildAt(i).findViewById(R.id.category_details_grid_item_content_value)).getText().toString();
                    View from = cells.getChildAt(i).findViewById(R.id.category_details_grid_item_content_price_from);
                    // For each cell, the "price from" view must be visible exactly when the value
                    // text starts with "Por ". The value itself is the failure message, which
                    // names the wrong cell.
                    assertEquals(value, value.startsWith("Por "), from.getVisibility() == View.VISIBLE);
                }
            }
        }

        // After switching to list view, the adapter has one row per product, so 20 instead of 10
        // rows of two.
        shadowOf(feminino).clickMenuItem(R.id.category_change_visualition);
        assertEquals(20, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("VESTIDO CURTO FLORAL", ((TextView) row.findViewById(R.id.textViewProductName)).getText().toString());
        row.performClick();
        Intent product = shadowOf(feminino).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        // The product travels whole as a Serializable PRODUCT_KEY extra. The first row's product
        // has id 1.
        assertEquals(1, ((ProductModel) product.getSerializableExtra("PRODUCT_KEY")).productId);
    }

    @Test
    public void offlineTheCategorySaysSoAndItsViewStillSwitches() throws ReflectiveOperationException {
        openHome();
        // holdRequests keeps requests pending, so failPending can fail the products request after
        // the activity has started.
        holdRequests();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetailsActivity.class).putExtra("CATEGORY_KEY", "feminino");
        CategoryDetailsActivity feminino = (CategoryDetailsActivity) Device.start(intent);
        failPending("products");
        assertEquals("Ooops.. Aconteceu algum problema ao recuperar os produtos.", latestAlert());
        shadowOf(feminino).clickMenuItem(R.id.category_change_visualition);
        // With no products loaded, switching the view still leaves the grid without an adapter.
        assertNull(((ListView) feminino.findViewById(R.id.category_details_grid)).getAdapter());
    }

    @Test
    public void backFromASubcategoryTheFilterWorksOnThisCategory() {
        openHome();
        CategoryDetailsActivity vestidos = openCategory("vestidos", "Vestidos", null);
        ExpandableListView drawer = vestidos.findViewById(R.id.list_view_drawer_categories);
        Device.waitUntil("the subcategories", () -> drawer.getExpandableListAdapter() != null);
        // The packed position of child 0 in group 0 is converted to a flat list position, so the
        // click hits the first subcategory.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        CategoryDetailsActivity curtos = Device.follow(vestidos, CategoryDetailsActivity.class);
        assertEquals("VESTIDOS CURTOS", curtos.getSupportActionBar().getTitle());
        // Finishing the subcategory and calling onResume by hand imitates returning to the parent
        // screen, which Robolectric does not do by itself.
        curtos.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(vestidos);

        shadowOf(vestidos).clickMenuItem(R.id.category_details_filter_settings);
        CategoryFilterActivity filter = Device.follow(vestidos, CategoryFilterActivity.class);
        // The filter belongs to the parent category "vestidos", not the subcategory that was
        // visited.
        assertEquals("vestidos", filter.getIntent().getStringExtra("CATEGORY_KEY"));
        filter.findViewById(R.id.submitFilter).performClick();
        // The filter's result is handed back by hand, as in CategoryFilterActivityTest.submit.
        shadowOf(vestidos).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        ListView grid = vestidos.findViewById(R.id.category_details_grid);
        // Submitting the unchanged filter reloads the parent category, which has 7 products.
        Device.waitUntil("the dresses again", () -> grid.getAdapter() != null && productNames(grid).size() == 7);
    }
}
