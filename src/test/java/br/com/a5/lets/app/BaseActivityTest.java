/*
 * Tests the categories drawer: that it lists both departments with their subcategories, that a
 * tapped subcategory opens its product grid, and that a second launch keeps one group per
 * department. The drawer helper polls the expandable list's adapter and rebuilds a text of groups
 * and children on each pass until every group has children. Both tests compare against that text.
 */
package br.com.a5.lets.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.ui.CategoryDetailsActivity;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;

import launcher.Device;

import org.junit.Test;

import java.time.Duration;

public class BaseActivityTest extends AppTestCase {

    /** The drawer's groups with their children, as shown, once every group has its children. */
    private static String drawer(BaseActivity screen) {
        ExpandableListView list = screen.findViewById(R.id.list_view_drawer_categories);
        StringBuilder shown = new StringBuilder();
        Device.waitUntil("the drawer's categories", () -> {
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            // Each poll starts the text over, so a pass that gave up partway leaves nothing behind
            // for the next.
            shown.setLength(0);
            for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
                // A group with no children yet has not had its subcategories filled in; returning
                // false polls again.
                if (adapter.getChildrenCount(g) == 0) {
                    return false;
                }
                // Builds one entry per group, for example "Feminino: Blusas Bolsas;".
                shown.append(adapter.getGroup(g)).append(':');
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    shown.append(' ').append(adapter.getChild(g, c));
                }
                shown.append(';');
            }
            // A null adapter keeps the wait going; an adapter with no groups ends it with an empty
            // text.
            return adapter != null;
        });
        return shown.toString();
    }

    @Test
    public void drawerListsBothDepartmentsAndASubcategoryOpensItsProducts() {
        FeaturedCategoriesActivity home = openHome();
        assertEquals("Feminino: Blusas Bolsas Calçados Calças Saias Vestidos;"
                + "Masculino: Bermudas Calçados Camisas Camisetas;", drawer(home));

        // The action bar's home item is what opens the drawer.
        shadowOf(home).clickMenuItem(android.R.id.home);
        DrawerLayout drawerLayout = home.findViewById(R.id.drawer_categories);
        // The slide runs on drawn frames: one past its end settles it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        ExpandableListView list = home.findViewById(R.id.list_view_drawer_categories);
        // Child 5 of group 0 is Vestidos in the order asserted above (Blusas 0 … Vestidos 5); the
        // packed position becomes the list row to click.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 5)), 0);

        CategoryDetailsActivity vestidos = Device.follow(home, CategoryDetailsActivity.class);
        assertEquals("VESTIDOS", vestidos.getSupportActionBar().getTitle());
        ListView grid = vestidos.findViewById(R.id.category_details_grid);
        Device.waitUntil("the dresses", () -> grid.getAdapter() != null);
        assertEquals(7, productNames(grid).size());
        // On a category screen, the drawer shows only that category, with its own subcategories.
        assertEquals("vestidos: Vestidos Curtos Vestidos Longos;", drawer(vestidos));
    }

    @Test
    public void launchingAgainKeepsOneGroupPerDepartment() {
        openHome().finish();
        FeaturedCategoriesActivity home = openHome();
        // Trailing empty strings are dropped by split, so two groups give 2 parts; a repeated
        // department would give more.
        assertEquals(2, drawer(home).split(";").length);
    }
}
