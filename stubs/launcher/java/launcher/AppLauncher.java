/*
 * Starts the app under Robolectric, its host here: the backend stand-in first, then StartActivity
 * through the manifest's launcher intent. It waits until the home screen opens and prints what it
 * shows: the tabs, each tab's banners, the drawer's categories and the cart bar's count.
 */
package launcher;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;
import br.com.a5.lets.widget.NetworkImageView;

import backend.ShopBackend;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

public final class AppLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Host.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app only inside its JUnit runner, so the host's session is one "run". */
    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void run() {
            ShopBackend.start();
            Activity splash = Device.launch();
            System.out.println("Splash: " + splash.getClass().getSimpleName());
            final FeaturedCategoriesActivity home = Device.follow(splash, FeaturedCategoriesActivity.class);
            final ViewPager pager = (ViewPager) home.findViewById(R.id.featured_categories_pager);
            final ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.list_view_drawer_categories);
            Device.waitUntil("the home screen's banners and categories", () -> pagesLoaded(pager) && categoriesLoaded(drawer));

            System.out.println("Home: " + home.getClass().getSimpleName());
            android.support.v7.app.ActionBar actionBar = home.getSupportActionBar();
            for (int i = 0; i < actionBar.getTabCount(); i++) {
                System.out.println("Tab " + actionBar.getTabAt(i).getText() + ": " + banners(page(pager, i)));
            }
            ExpandableListAdapter categories = drawer.getExpandableListAdapter();
            for (int g = 0; g < categories.getGroupCount(); g++) {
                List<String> children = new ArrayList<>();
                for (int c = 0; c < categories.getChildrenCount(g); c++) {
                    children.add(String.valueOf(categories.getChild(g, c)));
                }
                System.out.println("Drawer " + categories.getGroup(g) + ": " + children);
            }
            System.out.println("Cart bar: " + ((TextView) home.findViewById(R.id.cart_bar_items_label)).getText() + " item(s)");
        }

        private static ListView page(ViewPager pager, int position) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                if (pager.getAdapter() != null && child instanceof ListView && position == indexOf(pager, child)) {
                    return (ListView) child;
                }
            }
            return null;
        }

        private static int indexOf(ViewPager pager, View page) {
            ViewPager.LayoutParams params = (ViewPager.LayoutParams) page.getLayoutParams();
            try {
                java.lang.reflect.Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
                position.setAccessible(true);
                return position.getInt(params);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        private static boolean pagesLoaded(ViewPager pager) {
            if (pager.getAdapter() == null || pager.getAdapter().getCount() == 0) {
                return false;
            }
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                ListView page = page(pager, i);
                if (page == null || page.getAdapter() == null) {
                    return false;
                }
            }
            return true;
        }

        private static boolean categoriesLoaded(ExpandableListView drawer) {
            ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
            if (adapter == null || adapter.getGroupCount() < 2) {
                return false;
            }
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                if (adapter.getChildrenCount(g) == 0) {
                    return false;
                }
            }
            return true;
        }

        /** The banner images and texts of one page, headers first. */
        private static List<String> banners(ListView page) {
            List<String> shown = new ArrayList<>();
            ListAdapter adapter = page.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, page), shown);
            }
            return shown;
        }

        /** The URL that a Volley image view was given (Volley keeps it private). */
        private static String imageUrl(View view) {
            try {
                java.lang.reflect.Field url = com.android.volley.toolbox.NetworkImageView.class.getDeclaredField("mUrl");
                url.setAccessible(true);
                return (String) url.get(view);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        private static void collect(View view, List<String> shown) {
            String url = view instanceof NetworkImageView ? imageUrl(view) : null;
            if (url != null) {
                shown.add(url.substring(url.lastIndexOf('/') + 1));
            } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                    && ((TextView) view).getText().length() > 0) {
                shown.add("\"" + ((TextView) view).getText() + "\"");
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), shown);
                }
            }
        }
    }
}
