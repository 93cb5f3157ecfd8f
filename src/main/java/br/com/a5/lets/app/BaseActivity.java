/*
 * Shared base for the app's screens: it builds the category drawer, the search and settings menu,
 * a loader dialog, a timed refresh of the top menu items and push-messaging registration. Category
 * data lives in static lists and maps that outlive any one activity. getCategories fills them from
 * network responses, and each later onCreate rebinds the drawer from them through setAdapter
 * whenever the chosen set is non-empty. A saved "is_child" flag picks the child set over the
 * top-level one. onResume compares a stored timestamp with an 8 hour interval, hands refreshed
 * items to SessionManager and then calls the onTopMenuItemsUpdated hook. When Play services are
 * available, registerForGCM reuses a cached registration id whose app version still matches, or
 * else registers on a background thread, and in both cases reports the id to the backend.
 */
package br.com.a5.lets.app;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;

import br.com.a5.lets.R;
import br.com.a5.lets.model.CategoryModel;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.model.TopMenuItemModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.ui.LoginActivity;
import br.com.a5.lets.ui.SettingsMenuActivity;
import br.com.a5.lets.util.AnalyticsSyncer;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.Constants;
import br.com.a5.lets.util.DrawerExpandableListAdapter;
import br.com.a5.lets.util.OnCategorySelectedListener;
import br.com.a5.lets.util.SearchListener;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseActivity extends AppCompatActivity {


    /**
     * Label of the extra first entry that onResume puts in front of the server's top menu items,
     * paired with an empty url.
     */
    private static final String TOP_MENU_ITEM_HOME = "Home";

    /**
     * Static, so it is loaded once by getImageAnimation using the first caller's context, and
     * every instance reuses it.
     */
    private static Animation animation;
    protected static String currentCategory;
    protected static String currentCategoryDescription;


    /**
     * onResume refreshes the top menu items only when the last banner update is older than this.
     */
    private static Long bannerRefreshInterval = 8 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Top-level group names in drawer order; each name is also the key of its child list in
     * categoriesCollections. categoryUrls maps "<group>--<index>" to a child's url, so the second
     * child of "Feminino" is found under "Feminino--1".
     */
    private static List<String> categories = new ArrayList<>();
    private static Map<String, List<String>> categoriesCollections = new HashMap<>();
    private static Map<String, String> categoryUrls = new HashMap<>();

    /**
     * Same layout as the top-level set, but getCategories in child mode keeps exactly one group
     * here, the url that was fetched, with its children and their "<url>--<index>" keys.
     */
    private static List<String> categoriesChild = new ArrayList<>();
    private static Map<String, List<String>> categoriesCollectionsChild = new HashMap<>();
    private static Map<String, String> categoryUrlsChild = new HashMap<>();

    /**
     * Assigned only in setAdapter, so it stays null until one of the category sets has been bound.
     */
    protected DrawerLayout drawerCategories;

    /**
     * Not assigned in this class; onConfigurationChanged and onPostCreate do nothing with it while
     * it is null.
     */
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * Null whenever no loader is held; dismissProgressDialog resets it so that the next show
     * builds a fresh dialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Closes any loader before the activity leaves the foreground; after resuming, a new
     * showProgressDialog call creates a new one.
     */
    protected void onPause() {
        dismissProgressDialog();

        super.onPause();
    }

    /**
     * A second call finds the field null and does nothing, so it can be called whether or not a
     * loader is up.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Repeated calls while the loader is visible keep that single dialog. A new one is made when
     * none exists or the old one is no longer showing; its content is swapped for the custom
     * loader layout and the window is shrunk to wrap it.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = ProgressDialog.show(this, null, null);
            mProgressDialog.setContentView(R.layout.uselets_loader);
            Window window = mProgressDialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without saved state the flag stays false, so a fresh start always binds the top-level
        // set.
        Boolean isChild = false;
        if (savedInstanceState != null){
            isChild =savedInstanceState.getBoolean("is_child", false);
        }
        super.onCreate(savedInstanceState);


        setContentView(R.layout.drawer_container);
        // Rebinds from data fetched earlier by getCategories. If the chosen set is still empty,
        // nothing is bound here and the drawer is first bound when a getCategories response
        // arrives.
        if (!isChild && categories != null && !categories.isEmpty()) {
            setAdapter(categories, categoriesCollections, categoryUrls);
        } else if(isChild && categoriesChild!=null && !categoriesChild.isEmpty()){
            setAdapter(categoriesChild, categoriesCollectionsChild, categoryUrlsChild);
        }

        // When the theme shows this activity as a floating window, it gets a fixed height of 800
        // pixels, full opacity and a half-strength dim over the content behind it.
        if (getWindow().isFloating()) {
            WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
            layout.copyFrom(getWindow().getAttributes());
            layout.height = 800;
            layout.alpha = 1.0f;
            layout.dimAmount = 0.5f;
            getWindow().setAttributes(layout);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Binds the drawer list to one category set. category gives the group order, collection maps
     * each group to its child names, and source maps "<group>--<index>" keys to urls. All three go
     * to OnCategorySelectedListener, which handles child taps. The drawer at the end edge is
     * locked closed, and so is the related products view when the layout has one.
     */
    private void setAdapter(List<String> category, Map<String, List<String>> collection, Map<String, String> source) {

        drawerCategories = (DrawerLayout) findViewById(R.id.drawer_categories);
        drawerCategories.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        View relatedProductsView = drawerCategories.findViewById(R.id.list_view_drawer_products);
        if (relatedProductsView != null) {
            drawerCategories.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, relatedProductsView);
        }
        ExpandableListView listViewDrawer = (ExpandableListView) drawerCategories.findViewById(R.id.list_view_drawer_categories);

        DrawerExpandableListAdapter adapter = new DrawerExpandableListAdapter(this, category, collection);

        listViewDrawer.setAdapter(adapter);
        // Every group is expanded, so all children are visible without tapping the group headers.
        for (int i = 0; i < category.size(); i++) {
            listViewDrawer.expandGroup(i);
        }

        // Both notifications make the list redraw from the adapter that was just set.
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();

        listViewDrawer.setOnChildClickListener(
                new OnCategorySelectedListener(category, collection, source, this)
        );
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Fetches the subcategories of categoryUrl and stores them under that key. A null or empty url
     * seeds the two top-level groups instead, each fetched by a recursive call with isChild false.
     */
    public void getCategories(final String categoryUrl, final Boolean isChild) {
        if (categoryUrl != null && !categoryUrl.isEmpty()) {
            VolleyRequestFacade.getCategory(categoryUrl, new VolleyRequestFacade.VolleyResponseListener<CategoryModel[]>() {
                @Override
                public void onResponse(CategoryModel[] response) {
                    // Sorting uses CategoryModel's natural order, so the index in each "--" key is
                    // the child's position after sorting, not its position in the server response.
                    Arrays.sort(response);

                    List<String> lista = new ArrayList<String>();

                    // In child mode the whole child set is replaced by one group keyed by
                    // categoryUrl. An empty response returns early, leaving the previous child set
                    // and the drawer unchanged.
                    if(isChild){
                        if (response != null && response.length > 0) {
                            categoriesChild.clear();
                            categoriesChild.add(categoryUrl);
                            categoriesCollectionsChild.clear();
                            categoryUrlsChild.clear();
                        }else{
                            return;
                        }

                    }

                    // The index in each key is lista.size() - 1 right after the name is added,
                    // which is that name's position in lista: the third name is stored as
                    // categoryUrl + "--2".
                    for (CategoryModel category : response) {
                        lista.add(category.name);
                        if(isChild){
                            categoryUrlsChild.put(categoryUrl + "--" + (lista.size() - 1), category.url);
                        }else{
                            categoryUrls.put(categoryUrl + "--" + (lista.size() - 1), category.url);
                        }
                    }
                    // In top-level mode only this group's child list is replaced. The other
                    // group's list and the earlier url keys stay in the maps, and same-index keys
                    // are overwritten.
                    if (isChild) {
                        categoriesCollectionsChild.put(categoryUrl, lista);
                    } else {
                        categoriesCollections.put(categoryUrl, lista);
                    }

                    // The whole drawer is rebound on every response. With the two top-level
                    // fetches it is bound twice, and the first bind happens while the other
                    // group's child list is not yet stored.
                    if (isChild) {
                        setAdapter(categoriesChild,categoriesCollectionsChild, categoryUrlsChild);
                    } else {
                        setAdapter(categories,categoriesCollections, categoryUrls);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only logged; the drawer keeps whatever it last showed.
                    Log.d(null, "Erro ao recuperar categoria");
                }
            });
        } else {
            // Each group is added before its fetch starts. The group order is therefore Feminino,
            // then Masculino, whichever response returns first. The static list outlives the
            // activity, so a new start begins from an empty list.
            categories.clear();
            categories.add("Feminino");
            getCategories("Feminino", false);
            categories.add("Masculino");
            getCategories("Masculino", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search box is set up from this activity's searchable configuration, is shown
        // expanded instead of as an icon, and sends its queries to SearchListener.
        getMenuInflater().inflate(R.menu.featured_categories_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.featured_categories_menu_search);
        SearchView searchViewAction = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchViewAction.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchViewAction.setIconifiedByDefault(false);
        searchViewAction.setOnQueryTextListener(new SearchListener(this));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Settings opens the settings screen for a result when a user is logged in, and the login
        // screen otherwise. The search item is consumed with no action, because its action view
        // handles input. The home (up) button finishes this activity.
        switch (item.getItemId()) {
            case R.id.featured_categories_menu_settings:
                if (SessionManager.getInstance().getUser() != null) {
                    Intent intent = new Intent(BaseActivity.this, SettingsMenuActivity.class);
                    startActivityForResult(intent, Constants.SETTINGS_REQUEST_CODE.shortValue());
                } else {
                    Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                ret = true;
                break;
            case R.id.featured_categories_menu_search:
                ret = true;
                break;
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Returns true only when Play services report success. For a user-recoverable error, the
     * platform's resolution dialog is shown with request code 9000; every failure returns false.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards configuration changes only when a subclass has set up a toggle.
        if(drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Brings the drawer indicator in line with the restored drawer state; any exception is
        // printed and then ignored, so creation goes on.
        if(drawerToggle != null)
        try {
            drawerToggle.syncState();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One Animation is shared by all activities, loaded with the context of the first activity
     * that asks for it.
     */
    public Animation getImageAnimation() {
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(this, R.anim.image_click_animation);
        }
        return animation;
    }

    /**
     * The hardware menu key works like the settings menu item: settings for a logged-in user,
     * login otherwise. Other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            // Inicia Configurações
            Intent intent;
            if (SessionManager.getInstance().getUser() != null) {
                intent = new Intent(this, SettingsMenuActivity.class);
                startActivityForResult(intent, Constants.SETTINGS_REQUEST_CODE.shortValue());
            } else {
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences(
                "USELE75@NDR01D@PP", Context.MODE_PRIVATE);

        // A missing timestamp defaults to now, which gives a difference near zero and no refresh.
        // Because LetsApplication stores the current time at each process start, the first check
        // after a launch also gives no refresh. For example, with a stamp at 09:00, a resume at
        // 17:01 is 8 h 1 min later, which is over the interval, so the refresh runs.
        Long lastBannerUpdate = prefs.getLong("LAST_BANNER_UPDATE", Calendar.getInstance().getTimeInMillis());
        Long difference = Calendar.getInstance().getTimeInMillis() - lastBannerUpdate;
        // The timestamp is committed before the request goes out, so even a failed request waits
        // another 8 hours. The flag is raised only once the new items are stored.
        if (difference > bannerRefreshInterval) {
            SharedPreferences.Editor editor = getSharedPreferences(
                    "USELE75@NDR01D@PP", Context.MODE_PRIVATE).edit();
            editor.putLong("LAST_BANNER_UPDATE", Calendar.getInstance().getTimeInMillis());

            editor.commit();

            VolleyRequestFacade.requestTopMenuItems(
                    new VolleyRequestFacade.VolleyResponseListener<TopMenuItemModel[]>() {
                        @Override
                        public void onResponse(TopMenuItemModel[] response) {
                            // The server items are shifted right by one behind a Home entry with
                            // an empty url; three items from the server give an array of four,
                            // with the server items at indices 1 to 3. The array is then stored
                            // through SessionManager, BANNER_HAS_UPDATE is set and the hook runs.
                            TopMenuItemModel[] topMenuItems = new TopMenuItemModel[response.length + 1];
                            topMenuItems[0] = new TopMenuItemModel(TOP_MENU_ITEM_HOME, "");
                            System.arraycopy(response, 0, topMenuItems, 1, response.length);
                            SessionManager.getInstance().setTopMenuItems(topMenuItems);
                            getSharedPreferences("USELE75@NDR01D@PP", Context.MODE_PRIVATE).edit()
                                    .putBoolean("BANNER_HAS_UPDATE", true).commit();
                            onTopMenuItemsUpdated();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Uselets", error.getMessage(), error);
                            // The user sees an alert, and the timestamp already committed still
                            // holds back the next attempt.
                            ComponentCreator.createAlertDialog(BaseActivity.this, "Oooops.. Aconteceu algum problema ao recuperar os banners.");
                        }
                    });
        }
    }

    /**
     * Called once refreshed top menu items are stored; screens that show them rebuild here.
     */
    protected void onTopMenuItemsUpdated() {
    }

    /**
     * Set by registerForGCM, or lazily by the background task if still null; regid holds the last
     * id read from preferences or returned by registration.
     */
    private GoogleCloudMessaging gcm;
    private String regid;
    private AtomicInteger msgId = new AtomicInteger();

    /**
     * Notification id 198 is cleared first. The id is then checked against Play services
     * availability; a cached id is sent straight to the backend, while an empty one starts
     * background registration, which sends the id and stores it.
     */
    protected void registerForGCM() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(198);

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            if (regid.isEmpty()) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend(regid);
            }
        }
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        // An empty string stands for "no usable id", both here and in the version check below.
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Uses the same preferences file as the banner timestamp, so GCM keys and banner keys share
     * one store.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences("USELE75@NDR01D@PP", Context.MODE_PRIVATE);
    }

    /**
     * Returns the versionCode of this app's own installed package; the lookup failure is turned
     * into an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registration runs on a worker thread. On success the id is sent to the backend and then
     * stored locally. An IOException stores nothing, so the next registerForGCM tries again.
     */
    private void registerInBackground() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(BaseActivity.this);
                    }
                    regid = gcm.register(getString(R.string.sender_id_gcm));
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend(regid);

                    // Porque nao podemos assumir que a mensagem que iriamos para os usuarios esta entregue
                    // previnindo caso o usuario nao veja a mensagem.
                    storeRegistrationId(BaseActivity.this, regid);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * The current versionCode is saved with the id so that getRegistrationId can drop the id after
     * an app update.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * The send is asynchronous: this method returns at once, and the outcome is later recorded as
     * ERROR_TO_SAVE_REG_ID, true on failure and false on success. The local id is stored whatever
     * the outcome.
     */
    private void sendRegistrationIdToBackend(String regId) {
        VolleyRequestFacade.saveDevice(null, regId, new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SharedPreferences prefs = getGCMPreferences(BaseActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ERROR_TO_SAVE_REG_ID", true);
                editor.commit();
            }

            @Override
            public void onResponse(ResponseStatusModel response) {
                SharedPreferences prefs = getGCMPreferences(BaseActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ERROR_TO_SAVE_REG_ID", false);
                editor.commit();
            }
        });


    }

    /**
     * Reports the given title as a screen view through the shared AnalyticsSyncer instance.
     */
    public void analyticsDataSyncer(String title){
        AnalyticsSyncer.getInstance(this).sendScreen(title);
    }
}
