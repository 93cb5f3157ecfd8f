/*
 * Shows the banners of one top menu item as a vertical list. newInstance stores the item in the
 * fragment arguments, and onCreate derives the column width and padding from the screen width.
 * onCreateView requests the top banners and adds each one as a list header; only after that
 * succeeds does it request the other banners, which fill the list through FeaturedCategoryAdapter.
 * Tapping a banner opens CategoryDetailsActivity with the banner's category, title and theme. The
 * column count is fixed at one, so each list row holds a single banner.
 */
package br.com.a5.lets.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseFragment;
import br.com.a5.lets.model.BannerModel;
import br.com.a5.lets.model.TopMenuItemModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.widget.NetworkImageView;

import com.android.volley.VolleyError;

import java.util.Locale;

public class FeaturedCategoryFragment extends BaseFragment
{

  /**
   * Argument key written by newInstance and read back in onCreateView.
   */
  private static final String TOP_MENU_ITEM_PARAM = "topMenuItem";

  private int mNumColumns;
  /**
   * Width in pixels of one column after the padding is taken out, set in onCreate and used for
   * each banner's width.
   */
  private int mColumnSize;
  private int mPadding;

  public static FeaturedCategoryFragment newInstance( TopMenuItemModel topMenuItem )
  {
    FeaturedCategoryFragment instance = new FeaturedCategoryFragment();

    Bundle params = new Bundle();
    // Stored in the arguments so the item is restored with the fragment when the system recreates
    // it.
    params.putSerializable( TOP_MENU_ITEM_PARAM, topMenuItem );
    instance.setArguments( params );

    return instance;
  }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    Resources resources = getResources();
    mPadding = resources.getDimensionPixelOffset( R.dimen.featured_category_page_grid_padding );
    int screenWidth = resources.getDisplayMetrics().widthPixels;
    resources.getDimensionPixelSize( R.dimen.featured_category_page_grid_column_min_size );
    /*
     * A single column is displayed.
     */
    mNumColumns = 1;

    /*
     * Calculating the size of each column given that the number of columns
     * for display is equal to mNumColumns. numColumns + 1 is
     * to leave room to the padding at the most left side of the screen
     */
    int widthMinusPadding = screenWidth - (mPadding * (mNumColumns + 1));
    // Example: a 1080 px screen with 16 px padding gives 1080 − 16 × 2 = 1048 px per column.
    mColumnSize = widthMinusPadding / mNumColumns;

  }

  @Override
  public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
    final View v = inflater.inflate( R.layout.featured_category_page, null );

    final TopMenuItemModel topMenuItem = (TopMenuItemModel)getArguments()
        .getSerializable( TOP_MENU_ITEM_PARAM );
    final ListView grid = (ListView)v.findViewById( R.id.featured_category_page_grid );

    // The two banner requests are chained: headers are added in the first response, and the
    // adapter is set only after the second one. ListView on older platforms accepts header views
    // only before an adapter is set. If the first request fails, the other banners are never
    // requested.
    VolleyRequestFacade.requestBanners( topMenuItem.getTopBannerCategory(),
        new VolleyRequestFacade.VolleyResponseListener<BannerModel[]>()
        {
          @Override
          public void onResponse( BannerModel[] response )
          {
            for( int i = 0; i < response.length; i++ )
            {
              final BannerModel banner = response[i];
              final View header = inflater.inflate( R.layout.featured_category_page_grid_header, null );
              // Only the first header gets top padding, so stacked headers are separated by the
              // bottom padding of the one above.
              int topPadding = (i == 0) ? mPadding : 0;
              header.setPadding( mPadding, topPadding, mPadding, mPadding );
              NetworkImageView bannerImage = (NetworkImageView)header
      					.findViewById( R.id.featured_category_page_grid_header_banner );
              bannerImage.setImageUrl( banner.imageURL, VolleyRequestFacade.getImageLoader() );
              
              bannerImage.setOnClickListener( new View.OnClickListener()
              {
                @Override
                public void onClick( View v )
                {
                  // The tap animation is started and the category screen launched right away,
                  // without waiting for the animation to end.
                  header.startAnimation( getImageAnimation() );
                  Intent intent = new Intent( getActivity(), CategoryDetailsActivity.class );
                  intent.putExtra( "CATEGORY_KEY", banner.category );
                  intent.putExtra( "PRESENTATION_NAME", banner.title );
                  intent.putExtra( "HOME_STYLE_KEY", banner.theme );
                  startActivity( intent );
                }
              } );

              grid.addHeaderView( header );
            }

            /* The other banners fill the list below the headers */
            VolleyRequestFacade.requestBanners( topMenuItem.getOtherBannersCategory(),
                new VolleyRequestFacade.VolleyResponseListener<BannerModel[]>()
                {
                  @Override
                  public void onResponse( BannerModel[] response )
                  {
                    // The title overlay is enabled when the theme, lower-cased in the pt-BR
                    // locale, contains "home"; for example, a theme "Home Decor" gives true.
                    grid.setAdapter( new FeaturedCategoryAdapter( response,
                        Boolean.valueOf( topMenuItem.theme.toLowerCase( new Locale( "pt", "BR" ) ).contains( "home" ) ) ) );
                  }

                  @Override
                  public void onErrorResponse( VolleyError error )
                  {
                    Log.d( "Uselets", error.getMessage(), error );
                    ComponentCreator
                        .createAlertDialog( getActivity(), "Ooops.. Aconteceu algum problema ao recuperar os banners." );
                  }
                } );
          }

          @Override
          public void onErrorResponse( VolleyError error )
          {
            Log.d( "Uselets", error.getMessage(), error );
            ComponentCreator.createAlertDialog( getActivity(), "Ooops.. Aconteceu algum problema ao recuperar os banners." );
          }
        } );

    return v;
  }

  /**
   * Each list row holds mNumColumns consecutive banners. getItem returns null because taps are
   * handled by click listeners on each column rather than by the list.
   */
  private final class FeaturedCategoryAdapter extends BaseAdapter
  {

    private final BannerModel[] bannerArray;
    private final Boolean showBannerTitle;

    FeaturedCategoryAdapter( BannerModel[] bannerArray, Boolean showBannerTitle )
    {
      this.bannerArray = bannerArray;
      this.showBannerTitle = showBannerTitle;
    }

    @Override
    public int getCount()
    {
      // Example: 7 banners in one column give 7 rows; with two columns, ceil(3.5) gives 4 rows,
      // the last only half full.
      return (int)Math.ceil( (float)bannerArray.length / mNumColumns );
    }

    @Override
    public Object getItem( int position )
    {
      return null;
    }

    @Override
    public long getItemId( int position )
    {
      return position;
    }

    @SuppressLint( "NewApi" )
  @Override
    public View getView( final int position, View convertView, ViewGroup parent )
    {
      ViewGroup v;
      // Starts as column width plus one padding, and the first column adds another; with one
      // column on a 1080 px screen this is 1048 + 16 + 16 = 1080 px, the full width.
      int bannerWidth = mColumnSize + mPadding;

      // Rows are always built anew, since banner titles get added to them below
      LayoutInflater li = LayoutInflater.from( getActivity() );
      v = (ViewGroup)li.inflate( R.layout.featured_category_page_grid_item, null );
      for( int i = 0; i < mNumColumns; i++ )
      {
        // Each column is a RelativeLayout holding a progress bar first and the banner image
        // second, so the image draws over the spinner once loaded; the image's child index 1 is
        // relied on below.
        final RelativeLayout r = new RelativeLayout( getActivity() );
        NetworkImageView banner = new NetworkImageView( getActivity() );
        
  				if( i == 0 )
  				{
          bannerWidth += mPadding;
  					banner.setPadding( mPadding, 0, mPadding, mPadding );
  				}
          else
            banner.setPadding( 0, 0, mPadding, mPadding );
  				Resources resources = getResources();

          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( bannerWidth,
              LinearLayout.LayoutParams.WRAP_CONTENT );
  				banner.setMinimumHeight( resources
  						.getDimensionPixelSize( R.dimen.featured_category_item_min_height ) );
  				banner.setLayoutParams( params );
          banner.setAdjustViewBounds( true );

  				r.setLayoutParams( params );
  				final ProgressBar progress = new ProgressBar( getActivity() );
  				{
  					
  						// 28 dp converted to pixels, such as 84 px at density 3.0, gives a square
  						// spinner centred in the column.
  						int sizeInt = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 28,
  								FeaturedCategoryFragment.this.getResources().getDisplayMetrics() );
  						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( sizeInt, sizeInt );
  						layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
  						progress.setLayoutParams( layoutParams );
  						// If the custom drawable cannot be loaded, the progress bar keeps its
  						// default indeterminate drawable.
  						try
  						{
  							Drawable drawableProgressLoader = FeaturedCategoryFragment.this.getResources()
  									.getDrawable( R.drawable.my_progress_indeterminate_small );

  							progress.setIndeterminateDrawable( drawableProgressLoader );
  						}
  						catch( Exception e )
  						{
  						}
  					
  				}
  				r.addView( progress );
          r.addView( banner );
          v.addView( r );
        
      }

      // The last row may be partly filled: banners left = length − mNumColumns × position. With 7
      // banners and 2 columns, row 3 gets 7 − 6 = 1; with one column it is always 1.
      int numColumnsForPosition = (position == getCount() - 1) ? (bannerArray.length - (mNumColumns * position))
          : mNumColumns;

      int sdkVersion = Build.VERSION.SDK_INT;

      for( int i = 0; i < numColumnsForPosition; i++ )
      {
        final BannerModel banner = bannerArray[(mNumColumns * position) + i];
        // Index 1 is the image because the progress bar was added to the column first.
        NetworkImageView bannerImage = (NetworkImageView)((ViewGroup)v.getChildAt( i )).getChildAt( 1 );
        bannerImage.setImageUrl( banner.imageURL, VolleyRequestFacade.getImageLoader() );
        final ViewGroup view = (ViewGroup)v.getChildAt( i );
        view.setOnClickListener( new View.OnClickListener()
        {
          @Override
          public void onClick( View v )
          {
            view.startAnimation( getImageAnimation() );
            Intent intent = new Intent( getActivity(), CategoryDetailsActivity.class );
            intent.putExtra( "CATEGORY_KEY", banner.category );
            intent.putExtra( "PRESENTATION_NAME", banner.title );
            intent.putExtra( "HOME_STYLE_KEY", banner.theme );
            // List rows also pass the home-theme flag as IS_CAMPAIGN; the header banners do not.
            intent.putExtra( "IS_CAMPAIGN", showBannerTitle );
            startActivity( intent );
          }
        } );

        bannerImage.setVisibility( View.VISIBLE );

        // An overlay is added when the page is home-themed or the banner title has at least three
        // characters; for example, the title "Oi" on a page that is not home-themed gets no
        // overlay.
        if( (showBannerTitle != null && showBannerTitle) || (banner.bannerTitle != null && banner.bannerTitle.length() >= 3) )
        {
          LayoutInflater bannerInflater = LayoutInflater.from( getActivity() );
          ViewGroup bannerTitle = (ViewGroup)bannerInflater.inflate( R.layout.banner_title, null );
          // The overlay takes half the banner width, such as 540 of 1080 px, and sits at the
          // bottom right.
          int width = (int)(bannerWidth * 0.5);

          RelativeLayout.LayoutParams layoutParamsBannerTitle = new RelativeLayout.LayoutParams( width,
              RelativeLayout.LayoutParams.WRAP_CONTENT );

          // ALIGN_PARENT_END is a rule from API 17, so it is added only above Jelly Bean;
          // ALIGN_PARENT_RIGHT is always added so older devices place the overlay the same way.
          if( sdkVersion > Build.VERSION_CODES.JELLY_BEAN )
          {
            layoutParamsBannerTitle.addRule( RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE );
          }
        
          layoutParamsBannerTitle.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
          layoutParamsBannerTitle.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );

          bannerTitle.setLayoutParams( layoutParamsBannerTitle );

          TextView tvBannerTitle = (TextView)bannerTitle.findViewById( R.id.textViewBannerTitle );
          TextView tvBannerDesc = (TextView)bannerTitle.findViewById( R.id.textViewBannerDescription );
          TextView tvBannerValue = (TextView)bannerTitle.findViewById( R.id.textViewBannerValue );

          // Each text field is hidden when null or empty, so the overlay shrinks to the fields the
          // banner actually has.
          if( banner.bannerTitle != null && !banner.bannerTitle.isEmpty() )
          {
            tvBannerTitle.setText( banner.bannerTitle );
          }
          else
          {
            tvBannerTitle.setText( null );
            tvBannerTitle.setVisibility( View.GONE );
          }

          if( banner.bannerDescription != null && !banner.bannerDescription.isEmpty() )
          {
            tvBannerDesc.setText( banner.bannerDescription );
          }
          else
          {
            tvBannerDesc.setText( null );
            tvBannerDesc.setVisibility( View.GONE );
          }

          if( banner.bannerValue != null && !banner.bannerValue.isEmpty() )
          {
            tvBannerValue.setText( banner.bannerValue );
          }
          else
          {
            tvBannerValue.setText( null );
            tvBannerValue.setVisibility( View.GONE );
          }

          ((ViewGroup)v.getChildAt( i )).addView( bannerTitle );
        }
      }

      // Hides the columns past the banners of a partial last row; with one column this loop never
      // runs.
      for( int i = numColumnsForPosition; i < mNumColumns; i++ )
      {
        ViewGroup emptyColumn = (ViewGroup)v.getChildAt( i );
        emptyColumn.setVisibility( View.GONE );
      }

      return v;
    }

  }

}
