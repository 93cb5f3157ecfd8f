/*
 * Drives the home screen: its action-bar tabs and banner pages, the overflow menu on a narrow
 * screen, and a top-menu refresh once the stored update time is old. Two helpers carry the lookups
 * the tests share. page finds the ListView of the fragment whose serialized "topMenuItem" argument
 * has a given theme. fromOverflow finds the bar's ActionMenuView, checks that each entry fits the
 * window, then opens the overflow popup and taps an entry by title. Each test starts from openHome
 * and follows activities in the order a user would open them.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.TopMenuItemModel;

import launcher.Device;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

public class FeaturedCategoriesActivityTest extends AppTestCase {

    /** The list of banners of the home page whose top menu item has this theme. */
    private static ListView page(FeaturedCategoriesActivity home, String theme) {
        // A one-slot array carries the found list out of the lambda, which cannot assign to a
        // local variable, and back to the return.
        ListView[] page = new ListView[1];
        Device.waitUntil(theme + "'s banners", () -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                TopMenuItemModel item = (TopMenuItemModel) f.getArguments().getSerializable("topMenuItem");
                // A page counts only once its view exists and its adapter is set, so the wait goes
                // on while the fragment is still being built or loaded; if two fragments share a
                // theme, the last one in the manager's list wins.
                if (item.theme.equals(theme) && f.getView() != null && ((ListView) f.getView()).getAdapter() != null) {
                    page[0] = (ListView) f.getView();
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /** Checks that each entry on the bar lies whole on it, and picks this one from the overflow menu. */
    private static void fromOverflow(Activity screen, String title) {
        ActionMenuView menu = null;
        // The menu view is reached as the parent of a touchable inside the action bar; the last
        // touchable with such a parent decides.
        for (View v : screen.findViewById(R.id.action_bar).getTouchables()) {
            menu = v.getParent() instanceof ActionMenuView ? (ActionMenuView) v.getParent() : menu;
        }
        View overflow = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View entry = menu.getChildAt(i);
            // Each bar entry must have a width, and its right edge, offset by the menu's left,
            // must fit inside the window's width, so an entry pushed past the screen's edge fails
            // here.
            assertTrue(entry.getWidth() > 0 && menu.getLeft() + entry.getRight() <= screen.getWindow().getDecorView().getWidth());
            overflow = ((ActionMenuView.LayoutParams) entry.getLayoutParams()).isOverflowButton ? entry : overflow;
        }
        overflow.performClick();
        // Idling the main looper lets the popup that the click posted actually show before its
        // window is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window is taken as the overflow popup, and its list is read two levels down
        // from that window's root.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((MenuItemImpl) list.getItemAtPosition(i)).getTitle().toString())) {
                // getChildAt(i) requires each item's row to be laid out at the same index as the
                // item.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
    }

    /**
     * The w320dp qualifier gives a phone-width screen, where the test expects the home's
     * "Configurações" and the category's "Filtrar" to be reached through the overflow.
     */
    @Test
    @Config(qualifiers = "w320dp")
    public void onAPhonesWidthTheSettingsAndTheFilterOpenFromTheBar() {
        FeaturedCategoriesActivity home = openHome();
        signIn(home, MARIA, PASSWORD);
        fromOverflow(home, "Configurações");
        Device.follow(home, SettingsMenuActivity.class);
        CategoryDetailsActivity feminino = CategoryDetailsActivityTest.openCategory("feminino", "Feminino", "Home Mobile");
        fromOverflow(feminino, "Filtrar");
        Device.follow(feminino, CategoryFilterActivity.class);
    }

    @Test
    public void tabsShowTheirBannersAndABannerOpensItsCategory() {
        FeaturedCategoriesActivity home = openHome();
        ActionBar actionBar = home.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(2));
        // Selecting the third tab must move the pager to index 2, so tab and pager stay in step.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.featured_categories_pager)).getCurrentItem());

        ListView masculino = page(home, "Masculino");
        assertEquals(1, masculino.getHeaderViewsCount());
        // The adapter's count includes header rows: 1 header plus 2 banners gives 3.
        assertEquals(1 + 2, masculino.getAdapter().getCount());

        ListView main = page(home, "Home");
        assertEquals(2, main.getHeaderViewsCount());
        assertEquals(2 + 3, main.getAdapter().getCount());
        // Position 2 is the first row past the two headers, that is, the first banner.
        ViewGroup row = (ViewGroup) main.getAdapter().getView(2, null, main);
        assertEquals("Até 30% off", ((TextView) row.findViewById(R.id.textViewBannerTitle)).getText().toString());

        row.getChildAt(0).performClick();
        CategoryDetailsActivity category = Device.follow(home, CategoryDetailsActivity.class);
        // The banner's category key reaches the category screen through the intent extra, and its
        // title appears upper-cased in the action bar.
        assertEquals("promocoes", category.getIntent().getStringExtra("CATEGORY_KEY"));
        assertEquals("PROMOÇÕES", category.getSupportActionBar().getTitle());
        ListView grid = category.findViewById(R.id.category_details_grid);
        Device.waitUntil("the products", () -> grid.getAdapter() != null);
    }

    @Test
    public void topMenuIsFetchedAgainAfterEightHoursAndTheTabsFollowIt() {
        // The app fetched its menu before the shop added "Promoções".
        Activity splash = Device.launch();
        // Waiting for the splash to finish means the session's menu is already filled before the
        // test cuts it down.
        Device.waitUntil("the splash to hand over", splash::isFinishing);
        TopMenuItemModel[] fresh = SessionManager.getInstance().getTopMenuItems();
        // Keeping only the first three items makes the home open with three tabs, as if the menu
        // had been fetched before a fourth entry existed.
        SessionManager.getInstance().setTopMenuItems(Arrays.copyOf(fresh, 3));
        FeaturedCategoriesActivity home = Device.follow(splash, FeaturedCategoriesActivity.class);
        assertEquals(3, home.getSupportActionBar().getTabCount());

        // 9 × 3600 × 1000 = 32,400,000 ms ago is past eight hours (28,800,000 ms), so the pause
        // and resume below are expected to fetch the menu again.
        home.getSharedPreferences("USELE75@NDR01D@PP", Context.MODE_PRIVATE).edit()
                .putLong("LAST_BANNER_UPDATE", System.currentTimeMillis() - 9 * 3600 * 1000L).commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Device.waitUntil("the new menu's tabs", () -> home.getSupportActionBar().getTabCount() == 4);
        assertEquals("Promoções", home.getSupportActionBar().getTabAt(3).getText());
        // page waits on its own, so this holds once the fourth tab's fragment has its list and its
        // adapter.
        Device.waitUntil("the new page", () -> page(home, "Promoções") != null);
    }
}
