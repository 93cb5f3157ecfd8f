/*
 * Checks that a launch reaches the home screen with four menu tabs, the expected labels on three
 * of them, and a cart count of zero.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.ActionBar;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import org.junit.Test;

public class StartActivityTest extends AppTestCase {

    @Test
    public void splashFetchesTheTokenMenuAndCartThenOpensHome() {
        FeaturedCategoriesActivity home = openHome();

        ActionBar actionBar = home.getSupportActionBar();
        // Only tabs 0, 1 and 3 are checked by label; tab 2 is counted but its text is left free.
        assertEquals(4, actionBar.getTabCount());
        assertEquals("Home", actionBar.getTabAt(0).getText());
        assertEquals("Feminino", actionBar.getTabAt(1).getText());
        assertEquals("Promoções", actionBar.getTabAt(3).getText());
        assertEquals("0", ((TextView) home.findViewById(R.id.cart_bar_items_label)).getText().toString());
    }
}
