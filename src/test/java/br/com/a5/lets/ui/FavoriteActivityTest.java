/*
 * Tests the favourites list opened from settings while signed in as MARIA. It checks the names of
 * the three favourites. Tapping one must open its product details, flagged as coming from
 * favourites. A long press with confirmation must remove an item from both the list and the
 * session's user.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;

import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavoriteActivityTest extends AppTestCase {

    @Test
    public void listFromSettingsOpensAFavouriteAndRemovesOneWithALongPress() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, MARIA, PASSWORD);
        shadowOf(home).clickMenuItem(R.id.featured_categories_menu_settings);
        SettingsMenuActivity settings = Device.follow(home, SettingsMenuActivity.class);
        ListView menu = settings.getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Preferences are compared by identity to find the position of the "favourites" row.
            // The click then uses that position as its id.
            if (menu.getAdapter().getItem(i) == settings.findPreference("favourites")) {
                menu.performItemClick(null, i, i);
            }
        }
        FavoriteActivity favourites = Device.follow(settings, FavoriteActivity.class);
        ListView list = (ListView) favourites.findViewById(R.id.listViewForFavorites);
        // frames() lets the list lay out its children, because names() reads the rows on screen
        // rather than the adapter.
        Device.waitUntil("the favourites", () -> list.getAdapter() != null && frames());
        assertEquals("Vestido Curto Floral, Vestido Longo Estampado, Saia Midi Plissada", names(list));

        list.performItemClick(list.getChildAt(1), 1, 1);
        ProductDetailsActivity product = Device.follow(favourites, ProductDetailsActivity.class);
        assertEquals("VESTIDO LONGO ESTAMPADO", product.getSupportActionBar().getTitle());
        // The IS_FROM_FAVORITE extra must be true when a product is opened from this list.
        assertTrue(product.getIntent().getBooleanExtra("IS_FROM_FAVORITE", false));
        product.finish();

        // The long-click listener is called directly with the third child, "Saia Midi Plissada".
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja remover esse item dos seus favoritos?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil("the removal", () -> frames() && list.getAdapter().getCount() == 2);
        assertEquals("Vestido Curto Floral, Vestido Longo Estampado", names(list));
        // The removal is checked on the session's user as well as on the list. 12 is the removed
        // product's id.
        assertFalse(SessionManager.getInstance().getUser().itemIsFavorited(12));
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children currently laid out are joined, separated by ", ", so the result covers
            // just the visible rows.
            names.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.textViewProductName)).getText());
        }
        return names.toString();
    }
}
