/*
 * Shows the home screen as action-bar tabs, one per top menu item in the session, kept in step
 * with a ViewPager that has one FeaturedCategoryFragment page per item. onCreate adds the featured
 * layout into the base activity's content frame and calls fillView. fillView wires the drawer
 * toggle, pager and tabs, then acts on any push-notification extras by opening a category,
 * fetching a product, or showing a long-lived toast. With no session or no menu items it starts
 * StartActivity and builds no tabs. onResume calls fillView again, after clearing the tabs, when a
 * shared-preferences flag reports a banner update.
 */
package br.com.a5.lets.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.TopMenuItemModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.AppRater;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.Constants;

import com.android.volley.VolleyError;

public class FeaturedCategoriesActivity extends BaseActivity
{

  private Toast mToastToShow;

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {

    // The bundle is created when absent so the flag below can always reach the base class.
    if( savedInstanceState == null )
      savedInstanceState = new Bundle();
    // The flag goes in before super.onCreate runs, so BaseActivity receives it in the same bundle.
    savedInstanceState.putBoolean( "NOT_CHANGE_THEME", true );

    super.onCreate( savedInstanceState );

    // layout inflate
    final FrameLayout layoutPrincipal = (FrameLayout)findViewById( R.id.content_frame );
    // content_frame must already exist after super.onCreate for this lookup to succeed; the page
    // layout is added as its child.
    layoutPrincipal.addView( LayoutInflater.from( this ).inflate( R.layout.featured_categories, null ) );

    super.analyticsDataSyncer( "Android - Home - Banners" );

    fillView();
  }

  /**
   * Called from onCreate and again from onTopMenuItemsUpdated after the tabs are removed. Each
   * call creates a new pager adapter and tab listener and adds one tab per menu item, so a caller
   * must clear the existing tabs first.
   */
  private void fillView()
  {
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
    actionBar.setDisplayShowTitleEnabled( false );

    drawerToggle = new ActionBarDrawerToggle( this, drawerCategories, R.string.app_name, R.string.app_name );
    if( drawerCategories != null && drawerToggle != null )
    {
      drawerCategories.setDrawerListener( drawerToggle );
    }

    if( actionBar != null )
    {
      actionBar.setDisplayHomeAsUpEnabled( true );
      actionBar.setHomeButtonEnabled( true );
      actionBar.setIcon( R.drawable.uselets_new );
      actionBar.setDisplayShowHomeEnabled( true );

    }

    final ViewPager viewPager = (ViewPager)this.findViewById( R.id.featured_categories_pager );
    // Keeps up to five pages on each side of the current one alive, so moving among nearby
    // categories does not rebuild their fragments and request their banners again.
    viewPager.setOffscreenPageLimit( 5 );

    final FeaturedCategoriesAdapter adapter = new FeaturedCategoriesAdapter();
    viewPager.setAdapter( adapter );
    adapter.notifyDataSetChanged();
    // Pager and tabs follow each other both ways: a swipe selects the tab with the same index, and
    // a tab selection moves the pager. This relies on tabs being added in the same order the
    // adapter reads the menu items.
    viewPager.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected( int position )
      {
        actionBar.setSelectedNavigationItem( position );
      }
    } );

    final ActionBar.TabListener tabListener = new ActionBar.TabListener()
    {
      @Override
      public void onTabSelected( ActionBar.Tab tab, FragmentTransaction ft )
      {
        viewPager.setCurrentItem( tab.getPosition() );
      }

      @Override
      public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction ft )
      {
      }

      @Override
      public void onTabReselected( ActionBar.Tab tab, FragmentTransaction ft )
      {
      }
    };

    // Without a session or menu items, StartActivity is launched and this activity is not
    // finished, so it stays underneath.
    if( SessionManager.getInstance() == null || SessionManager.getInstance().getTopMenuItems() == null )
    {
      final Intent intent = new Intent( this, StartActivity.class );
      startActivity( intent );
    }
    else
    {
      for( TopMenuItemModel menuItem : SessionManager.getInstance().getTopMenuItems() )
      {
        ActionBar.Tab tab = actionBar.newTab();
        tab.setText( menuItem.theme );
        tab.setTabListener( tabListener );
        actionBar.addTab( tab );
      }
      ComponentCreator.createCartBar( this );
      ComponentCreator.updateCartBar( this );

      // Holds a screen to open after the extras are handled; only the category case fills it,
      // because the product case opens its screen from the network callback.
      Intent intent = null;
      Bundle extras = getIntent().getExtras();
      if( extras != null )
      {
        String operation = extras.getString( "PUSH_GCM_OPERATION" );
        // Consumed once, so a rebuild or a recreation does not act on the push again.
        getIntent().removeExtra( "PUSH_GCM_OPERATION" );
        // Example: operation "category" with value "X" opens CategoryDetailsActivity with
        // CATEGORY_KEY "X", adding PRESENTATION_NAME only when a title was sent.
        if( operation != null && operation.equals( "category" ) )
        {

          intent = new Intent( this, CategoryDetailsActivity.class );
          String category = extras.getString( "PUSH_GCM_VALUE_OPERATION" );
          String categoryTitle = extras.getString( "PUSH_GCM_OPERATION_CATEOGRY_TITLE" );

          intent.putExtra( "CATEGORY_KEY", category );
          if( categoryTitle != null )
            intent.putExtra( "PRESENTATION_NAME", categoryTitle );

          analyticsDataSyncer( "Android - PUSH - Category/Hotiste: " + categoryTitle );
        }
        else if( operation != null && operation.equals( "product" ) )
        {
          String productId = extras.getString( "PUSH_GCM_VALUE_OPERATION" );

          analyticsDataSyncer( "Android - PUSH - Produto: " + productId );

          VolleyRequestFacade.requestProduct( productId, new VolleyRequestFacade.VolleyResponseListener<ProductModel>()
          {
            @Override
            public void onErrorResponse( VolleyError error )
            {
              Log.d( "Uselets", error.getMessage(), error );
              ComponentCreator.createAlertDialog( FeaturedCategoriesActivity.this,
                  "Ooops.. Aconteceu algum problema ao recuperar o produto." );

            }

            @Override
            public void onResponse( ProductModel response )
            {
              // The response is checked down to productDescription; a product without a
              // description shows an error toast instead of opening the details screen.
              if( response == null || response.product == null || response.product.productDescription == null )
                Toast.makeText( FeaturedCategoriesActivity.this, "Erro ao recuperar produto.", Toast.LENGTH_LONG ).show();
              else
              {
                final Intent intent = new Intent( FeaturedCategoriesActivity.this, ProductDetailsActivity.class );
                intent.putExtra( "PRODUCT_KEY", response.product );
                startActivity( intent );
              }
            }
          } );
        }
        else if( operation != null && operation.equals( "home" ) )
        {
          Log.e( "", "home" );

          String msgNotification = extras.getString( "PUSH_GCM_OPERATION_HOME" );
          // Only a non-empty message is shown; any exception thrown by showToast is ignored.
          if( msgNotification != null && !"".equals( msgNotification ) )
          {
            try
            {
              showToast( this, msgNotification );
            }
            catch( Exception e )
            {
            }
          }
        }
      }

      if( intent != null )
        startActivity( intent );

      // Runs only when tabs were built, after any push-notification handling.
      this.requestUserToRate();
    }

  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ComponentCreator.updateCartBar( this );
    // Checking here lets a flag set while this screen was in the background trigger a rebuild on
    // return.
    onTopMenuItemsUpdated();
  }

  @Override
  protected void onTopMenuItemsUpdated()
  {
    // When this or another screen flags a banner update, the tabs are removed first because
    // fillView adds one tab per menu item and would otherwise duplicate them. The flag is cleared
    // after the rebuild so each update rebuilds only once.
    if( getSharedPreferences( "USELE75@NDR01D@PP", Context.MODE_PRIVATE ).getBoolean( "BANNER_HAS_UPDATE", false ) )
    {
      getSupportActionBar().removeAllTabs();
      fillView();
      getSharedPreferences( "USELE75@NDR01D@PP", Context.MODE_PRIVATE ).edit()
          .putBoolean( "BANNER_HAS_UPDATE", false ).commit();
    }

  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    // data and its extras are used without null checks, so a settings screen returning RESULT_OK
    // must supply an intent with extras.
    if( resultCode == RESULT_OK )
    {
      if( requestCode == Constants.SETTINGS_REQUEST_CODE )
      {
        Bundle extras = data.getExtras();
        String message = extras.getString( "MESSAGE_KEY" );
        if( message != null )
          ComponentCreator.createAlertDialog( this, message );
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    boolean result = false;
    // The home button opens or closes the navigation drawer rather than navigating up; every other
    // item goes to the base class.
    if( item.getItemId() == android.R.id.home )
    {
      if( drawerCategories.isDrawerOpen( GravityCompat.START ) )
        drawerCategories.closeDrawer( GravityCompat.START );
      else
        drawerCategories.openDrawer( GravityCompat.START );
      result = true;
    }
    else
      result = super.onOptionsItemSelected( item );

    return result;
  }

  private void requestUserToRate()
  {
    // A new AppRater is configured on each call with 5 days and 10 launches as its thresholds and
    // the prompt's string resources, then asked to show.
    final AppRater appRater = new AppRater( this );
    appRater.setDaysBeforePrompt( 5 );
    appRater.setLaunchesBeforePrompt( 10 );
    appRater.setPhrases( R.string.app_rater_title, R.string.app_rater_explanation, R.string.app_rater_now,
        R.string.app_rater_later, R.string.app_rater_never );
    appRater.show();

  }

  /**
   * Reads the menu items from SessionManager on every call rather than keeping a copy, so count
   * and pages follow the current session.
   */
  private final class FeaturedCategoriesAdapter extends FragmentStatePagerAdapter
  {

    /**
     * True until getCount first finds menu items; it makes that call notify the pager exactly
     * once.
     */
    private boolean notifyPending = true;

    FeaturedCategoriesAdapter()
    {
      super( getSupportFragmentManager() );
    }

    @Override
    public int getCount()
    {
      int size = 0;
      // The count is 0 until there is a session with menu items. getItem indexes the same array,
      // so position stays below its length.
      if( SessionManager.getInstance() != null && SessionManager.getInstance().getTopMenuItems() != null )
      {
        if( notifyPending )
        {
          // Cleared before notifying, because notifyDataSetChanged makes the ViewPager call
          // getCount again, which would otherwise repeat the notification.
          notifyPending = false;
          notifyDataSetChanged();
        }

        size = SessionManager.getInstance().getTopMenuItems().length;
      }

      return size;
    }

    @Override
    public Fragment getItem( int position )
    {
      // A new fragment is built on each call, carrying the menu item at this position as its
      // argument.
      return FeaturedCategoryFragment.newInstance( SessionManager.getInstance().getTopMenuItems()[position] );
    }
  }

  /**
   * A LENGTH_LONG toast is shown again roughly every second for 8000 ms and then cancelled, which
   * keeps the message on screen for about eight seconds instead of the toast's own duration.
   */
  public void showToast( final FeaturedCategoriesActivity featuredCategoriesActivity, String msgNotification )
  {
    int toastDurationInMilliSeconds = 8000;

    mToastToShow = Toast.makeText( featuredCategoriesActivity, msgNotification, Toast.LENGTH_LONG );

    // Set the countdown to display the toast
    CountDownTimer toastCountDown;
    toastCountDown = new CountDownTimer( toastDurationInMilliSeconds, 1000 )
    {
      public void onTick( long millisUntilFinished )
      {
        // Calling show on the same Toast again keeps it visible without stacking copies.
        mToastToShow.show();
      }

      public void onFinish()
      {
        mToastToShow.cancel();
      }
    };

    // Show the toast and starts the countdown
    mToastToShow.show();
    toastCountDown.start();
  }

}
