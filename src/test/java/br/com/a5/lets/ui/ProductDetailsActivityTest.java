/*
 * Drives the product detail screen in Robolectric and checks what it shows: the labels, the
 * photos, how picking a size narrows the colour swatches and how a colour switches the photos,
 * cart additions and refusals, favourites, the related-items drawer and sharing. Each test opens
 * the home screen and reaches a product, then reads views back through small helpers. text joins
 * the labels, colours samples one pixel of each swatch bitmap, photos reads the pager adapter's
 * URL list, and sharedImagePixel decodes the shared file. Network answers are awaited by polling
 * with Device.waitUntil, and listener collects replies into a list that a wait condition can test.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.CartLineModel;
import br.com.a5.lets.model.CartModel;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.net.VolleyRequestFacade;

import com.android.volley.VolleyError;

import launcher.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProductDetailsActivityTest extends AppTestCase {

    /**
     * Prefix of every expected photo URL. It has no scheme, so expected URLs are built by plain
     * concatenation with the file names.
     */
    private static final String IMG = "//localhost:8085/img/";
    /**
     * Expected ARGB values as returned by Bitmap.getPixel, so the opaque ff alpha byte is part of
     * each constant.
     */
    private static final int PINK = 0xffec407a;
    private static final int BLUE = 0xff1e4fa0;

    @Test
    public void showsPhotosDescriptionPriceAndTheSizesThenColoursOfTheSkus() {
        ProductDetailsActivity product = openProduct(openHome(), "1");
        frames();

        assertEquals("VESTIDO CURTO FLORAL", product.getSupportActionBar().getTitle());
        assertEquals("AURORA", text(product, R.id.product_details_brand));
        assertEquals("VESTIDO CURTO FLORAL", text(product, R.id.product_details_name));
        assertEquals("1", text(product, R.id.product_details_id));
        assertEquals("R$ 179,90", text(product, R.id.product_details_value));
        assertEquals("5x de ", text(product, R.id.product_details_installment_number));
        assertEquals("R$ 35,98", text(product, R.id.product_details_installment_value));
        assertEquals(View.INVISIBLE, product.findViewById(R.id.imageViewFavoriteButton).getVisibility());
        // Compared through List.toString, so the order counts: the pink photos come first, as the
        // pink colour is the first one selected.
        assertEquals("[" + IMG + "p1-rosa-1.png, " + IMG + "p1-rosa-2.png]", photos(product).toString());
        // Each photo has its spinner beneath, seen while it loads
        assertTrue(((ViewGroup) ((ViewGroup) product.findViewById(R.id.product_details_pager)).getChildAt(0)).getChildAt(0).getWidth() > 0);

        // Sizes P, M, G; M has only the pink SKU in stock, G both colours
        RecyclerView sizes = (RecyclerView) product.findViewById(R.id.product_details_size_list);
        assertEquals("P M G", text(sizes, R.id.product_details_size_list_item_label));
        // Before a size is picked, swatches for both colours of the product show, pink before
        // blue.
        assertEquals(Arrays.asList(PINK, BLUE), colours(product));
        // Index 1 is size M, which leaves only the pink swatch. Clicking G at index 2 brings blue
        // back.
        sizes.getChildAt(1).performClick();
        assertEquals(Arrays.asList(PINK), colours(product));
        sizes.getChildAt(2).performClick();
        assertEquals(Arrays.asList(PINK, BLUE), colours(product));
        ((RecyclerView) product.findViewById(R.id.product_details_color_list)).getChildAt(1).performClick();
        assertEquals("[" + IMG + "p1-azul-1.png, " + IMG + "p1-azul-2.png]", photos(product).toString());

        assertEquals("Vestido curto em viscose com estampa floral, alças finas e forro.",
                text(product, R.id.product_details_description));
        // One description view is shared by the tabs, so the size and brand tabs each replace its
        // text, and the brand tab also fills its own label.
        product.findViewById(R.id.product_details_size_description).performClick();
        assertEquals("Busto 86 cm, cintura 68 cm, comprimento 88 cm (tamanho M).", text(product, R.id.product_details_description));
        product.findViewById(R.id.product_details_brand_description).performClick();
        assertEquals("AURORA", text(product, R.id.product_details_brand_description_label));
        assertEquals("Moda feminina com estampas autorais.", text(product, R.id.product_details_description));
    }

    @Test
    public void soldOutProductSaysSoAndCloses() {
        ProductDetailsActivity product = openProduct(openHome(), "18");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Product 18 has no stock, so the refusal alert is already showing when openProduct
        // returns, and there is no frames() call first.
        assertEquals("Ops! Este produto não está disponível no momento.", shadowOf(alert).getMessage());
        // The screen finishes only after the positive button is pressed, and isFinishing is polled
        // because that may happen asynchronously.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil("the screen to close", product::isFinishing);
    }

    @Test
    public void addsTheChosenSizeAndColourToTheCartAndTheBarCountsIt() {
        ProductDetailsActivity product = openProduct(openHome(), "5");
        frames();
        ((RecyclerView) product.findViewById(R.id.product_details_size_list)).getChildAt(1).performClick();
        frames();
        ((RecyclerView) product.findViewById(R.id.product_details_color_list)).getChildAt(1).performClick();
        product.findViewById(R.id.product_details_add_to_cart).performClick();
        View updated = product.findViewById(R.id.cart_updated);
        // The strip is shown only after the add request answers, so its visibility is polled
        // instead of asserted at once.
        Device.waitUntil("the cart strip", () -> updated.getVisibility() == View.VISIBLE);

        assertEquals("1", text(product, R.id.cart_updated_items_label));
        frames();
        // The first row of the updated list shows the line's value, R$ 279,90 for this product.
        assertEquals("R$ 279,90", text(((RecyclerView) product.findViewById(R.id.cart_update_list)).getChildAt(0), R.id.cart_updated_list_item_value));
        assertEquals("1", text(product, R.id.cart_bar_items_label));
        // Size M in green
        assertEquals(504, SessionManager.getInstance().getCart().cartItems.get(0).lineSku);
        // The strip is expected to hide itself once 2.5 seconds of main-looper time have passed.
        // Idling the looper runs any delayed work due by then.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, updated.getVisibility());
    }

    @Test
    public void withoutItsSkusTheProductIsNotAddedToTheCart() throws ReflectiveOperationException {
        openHome();
        List<ProductModel> found = new ArrayList<>();
        // The product is fetched directly so the activity can be started with the model as its
        // PRODUCT_KEY extra, without going through the home screen flow.
        VolleyRequestFacade.requestProduct("5", listener(found));
        Device.waitUntil("the product", () -> !found.isEmpty());
        // holdRequests is called before the activity starts and failPending("skus") afterwards, so
        // the screen's SKU lookup fails instead of answering. Adding must then be refused and the
        // bar must stay at 0.
        holdRequests();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("PRODUCT_KEY", found.get(0));
        ProductDetailsActivity product = (ProductDetailsActivity) Device.start(intent);
        failPending("skus");

        product.findViewById(R.id.product_details_add_to_cart).performClick();
        assertEquals("Ops! Este produto não está disponível no momento.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("0", text(product, R.id.cart_bar_items_label));
    }

    @Test
    public void skuOutOfStockIsRefusedAndTheScreenCloses() {
        // With no size clicked, the first size, P, stays chosen.
        ProductDetailsActivity product = openProduct(openHome(), "5");
        frames();
        // Size P in green: one left
        ((RecyclerView) product.findViewById(R.id.product_details_color_list)).getChildAt(1).performClick();
        View add = product.findViewById(R.id.product_details_add_to_cart);
        add.performClick();
        // Waiting for the bar to read 1 makes sure the first line is stored before the second
        // click, which asks for a unit that is no longer in stock.
        Device.waitUntil("the cart", () -> "1".equals(text(product, R.id.cart_bar_items_label)));
        add.performClick();
        // While the request runs, the latest dialog can be null or an older one, so both the
        // presence and the message are checked on each poll.
        Device.waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Ops! Este produto não está disponível no momento.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitUntil("the screen to close", product::isFinishing);
        // The refused second add left the only line at quantity 1.
        assertEquals(1, SessionManager.getInstance().getCart().cartItems.get(0).lineSkuQuantity);
    }

    @Test
    public void fullCartTakesNoTwentyFirstLine() {
        FeaturedCategoriesActivity home = openHome();
        // 20 lines of the SKUs in stock of products 1 to 5
        int[] skus = {101, 102, 103, 105, 106, 201, 202, 203, 204, 205, 301, 302, 303, 304, 305, 306, 401, 402, 403, 501};
        // Each SKU is added straight through the facade and awaited until its line reports status
        // true, so the server cart holds all 20 lines before the screen opens.
        for (int sku : skus) {
            addToCart(sku);
        }
        List<CartModel> cart = new ArrayList<>();
        VolleyRequestFacade.requestCart(listener(cart));
        Device.waitUntil("the cart", () -> !cart.isEmpty());
        // Copies the server's cart into the session so that the product screen starts from those
        // 20 lines.
        SessionManager.getInstance().setCart(cart.get(0));
        ProductDetailsActivity product = openProduct(home, "6");

        // The 21st line is refused with the full-cart message, and the bar still counts 20.
        product.findViewById(R.id.product_details_add_to_cart).performClick();

        assertEquals("Ops! O Carrinho está cheio, não é possível adicionar mais de 20 itens do carrinho.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("20", text(product, R.id.cart_bar_items_label));
    }

    @Test
    public void marksAndUnmarksTheProductAsFavourite() {
        FeaturedCategoriesActivity home = openHome();
        // Signed out, the star is INVISIBLE (first test). Signed in as MARIA, product 1 starts out
        // favourited, so the first click unmarks it.
        signIn(home, MARIA, PASSWORD);
        ProductDetailsActivity product = openProduct(home, "1");
        ImageView star = (ImageView) product.findViewById(R.id.imageViewFavoriteButton);
        assertEquals(View.VISIBLE, star.getVisibility());
        // getCreatedFromResId tells which drawable resource the star currently shows.
        assertEquals(R.drawable.ic_action_important, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        // The toggle is checked through the session user's favourites before the icon is asserted,
        // so the icon is compared only after the change has been recorded.
        Device.waitUntil("the unmark", () -> !SessionManager.getInstance().getUser().itemIsFavorited(1));
        assertEquals(R.drawable.ic_action_not_important, shadowOf(star.getDrawable()).getCreatedFromResId());

        star.performClick();
        Device.waitUntil("the mark", () -> SessionManager.getInstance().getUser().itemIsFavorited(1));
        assertEquals(R.drawable.ic_action_important, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void relatedItemOpensItsProductAndThisScreenKeepsItsOwn() {
        ProductDetailsActivity product = openProduct(openHome(), "1");
        ListView related = (ListView) product.findViewById(R.id.list_view_drawer_products);
        // frames() is part of the condition, so the wait goes on until the adapter is set and a
        // frame has run, which makes the rows exist.
        Device.waitUntil("the related items", () -> related.getAdapter() != null && frames());
        // It opens by itself on the first product seen
        assertTrue(((DrawerLayout) product.findViewById(R.id.drawer_categories)).isDrawerOpen(GravityCompat.END));

        // Rows show the old price only for a product on sale, rows reused on scrolling too
        for (int step = 0; step < 8; step++) {
            // On each visible row, a value starting with "Por " means a sale price, and exactly
            // then the old price view must be visible. Checking again after every scroll catches
            // reused rows that kept a stale visibility.
            for (int i = 0; i < related.getChildCount(); i++) {
                View row = related.getChildAt(i);
                assertEquals(text(row, R.id.category_details_grid_item_content_value).startsWith("Por "),
                        row.findViewById(R.id.category_details_grid_item_content_price_from).getVisibility() == View.VISIBLE);
            }
            // Eight steps of 300 px move rows out of view so the list reuses them for new
            // positions.
            related.scrollListBy(300);
            frames();
        }

        // Position 3 of the drawer list is product 5.
        related.performItemClick(null, 3, 3);
        ProductDetailsActivity other = Device.follow(product, ProductDetailsActivity.class);
        assertEquals("VESTIDO LONGO ESTAMPADO", other.getSupportActionBar().getTitle());
        // Product 5 has no measurements
        assertEquals(View.GONE, other.findViewById(R.id.product_details_size_description).getVisibility());
        // Finishing the second screen brings product 1 back, and its state is checked next.
        other.finish();

        // Back on product 1: its description, photos and share are still its own
        product.findViewById(R.id.product_details_brand_description).performClick();
        product.findViewById(R.id.product_details_product_description).performClick();
        assertEquals("Vestido curto em viscose com estampa floral, alças finas e forro.",
                text(product, R.id.product_details_description));
        mainPhoto(product).performClick();
        // Tapping the main photo starts the slider with the title in mixed case and product 1's
        // photo URLs as an array extra.
        Intent slider = shadowOf(product).getNextStartedActivity();
        assertEquals("Vestido Curto Floral", slider.getStringExtra("VIEW_PAGER_TITLE"));
        assertEquals(IMG + "p1-rosa-1.png", ((Object[]) slider.getExtras().get("VIEW_PAGER_LIST"))[0]);
        // Sharing uses the loaded photo, so the wait runs until the first page's image has a
        // drawable.
        Device.waitUntil("the photo", () -> frames() && mainPhoto(product).getDrawable() != null);
        shadowOf(product).clickMenuItem(R.id.featured_categories_menu_share);
        Intent send = shadowOf(product).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Veja \"Vestido Curto Floral\""));
        // The shared file must be product 1's pink photo, not the photo of the product opened from
        // the drawer.
        assertEquals(PINK, sharedImagePixel(send));
    }

    @Test
    public void sharesTheProductLinkWithItsPhoto() {
        ProductDetailsActivity product = openProduct(openHome(), "1");
        Device.waitUntil("the photo", () -> frames() && mainPhoto(product).getDrawable() != null);

        shadowOf(product).clickMenuItem(R.id.featured_categories_menu_share);

        // The SEND intent is wrapped in a chooser, so the fields are read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartilhar com...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("Dá uma olhada...", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link is built from the product id and its title, with the words joined by hyphens.
        assertEquals("Veja \"Vestido Curto Floral\" em: \nhttp://www.loja.example/1--Vestido-Curto-Floral \n\n (Loja Exemplo para Android)",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The product's pink photo
        assertEquals(PINK, sharedImagePixel(send));
    }

    /**
     * Reads the shared image back from the file path of its EXTRA_STREAM URI and samples pixel (1,
     * 1).
     */
    private static int sharedImagePixel(Intent send) {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        return BitmapFactory.decodeFile(stream.getPath()).getPixel(1, 1);
    }

    /**
     * Each pager page holds the loading spinner at child 0 and the photo at child 1. This returns
     * the photo of the first page child.
     */
    private static ImageView mainPhoto(ProductDetailsActivity product) {
        ViewPager pager = (ViewPager) product.findViewById(R.id.product_details_pager);
        return (ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(1);
    }

    private static List<String> photos(ProductDetailsActivity product) {
        ViewPager pager = (ViewPager) product.findViewById(R.id.product_details_pager);
        // Reads the adapter's URL list directly, so the check does not depend on the photos having
        // loaded.
        return ((ProductDetailsActivity.ProductDetailsPagerAdapter) pager.getAdapter()).imagesList;
    }

    /** The colours of the swatches shown, once their images arrived. */
    private List<Integer> colours(ProductDetailsActivity product) {
        RecyclerView list = (RecyclerView) product.findViewById(R.id.product_details_color_list);
        List<Integer> colours = new ArrayList<>();
        // Each poll runs a frame and rebuilds the list from scratch. It returns false as soon as
        // any swatch has no drawable yet, so a partial list from an earlier try is never returned.
        Device.waitUntil("the colours", () -> {
            frames();
            colours.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                Drawable swatch = ((ImageView) list.getChildAt(i).findViewById(R.id.product_details_color_list_item_image)).getDrawable();
                if (swatch == null) {
                    return false;
                }
                // Swatch images are expected to be BitmapDrawables, and one pixel stands for the
                // colour.
                colours.add(((BitmapDrawable) swatch).getBitmap().getPixel(1, 1));
            }
            return true;
        });
        return colours;
    }

    /** The texts of the views with that id under the view, joined by spaces. */
    private static String text(View view, int id) {
        // A plain view reads the single TextView with that id and turns non-breaking spaces into
        // spaces, so "5x de " compares with an ordinary space. A RecyclerView instead joins the
        // label of each child, without that replacement.
        if (!(view instanceof RecyclerView)) {
            return ((TextView) view.findViewById(id)).getText().toString().replace('\u00a0', ' ');
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(i > 0 ? " " : "").append(((TextView) ((ViewGroup) view).getChildAt(i).findViewById(id)).getText());
        }
        return texts.toString();
    }

    private static String text(android.app.Activity screen, int id) {
        // Searches the whole window through the decor view, so views outside the content area,
        // such as the cart bar, are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void addToCart(int sku) {
        List<CartLineModel> line = new ArrayList<>();
        VolleyRequestFacade.addToCart(String.valueOf(sku), listener(line));
        // Waits until the answer has arrived and reports status true.
        Device.waitUntil("SKU " + sku + " in the cart", () -> !line.isEmpty() && line.get(0).status);
    }

    /**
     * Collects each answer into the given list, which wait conditions check for emptiness. An
     * error response throws an AssertionError from the callback.
     */
    private static <T> VolleyRequestFacade.VolleyResponseListener<T> listener(List<T> answers) {
        return new VolleyRequestFacade.VolleyResponseListener<T>() {
            @Override
            public void onResponse(T response) {
                answers.add(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        };
    }
}
