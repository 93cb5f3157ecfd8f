/*
 * Shows a full-screen pager of images whose URLs arrive in the intent extras, one fragment per
 * URL, with left and right buttons and per-image zoom. onCreate copies the extra list into the
 * adapter and wires the buttons to step the pager by one page. A page-change listener hides
 * whichever button would step past either end. Each page builds a NetworkImageView loaded through
 * the shared image loader and sends its touches to a pinch detector, a double-tap detector and a
 * pan handler that moves the scale pivot. Zoom level and pan position are kept on the view itself.
 */
package br.com.a5.lets.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.widget.NetworkImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageSliderActivity extends BaseActivity {

	/**
	 * Argument key under which each page fragment receives its image URL.
	 */
	private static final String IMAGE_URL_KEY = "IMAGE_URL_KEY";

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_slider);

		// The intent must carry extras whose "VIEW_PAGER_LIST" entry is an array of strings;
		// copying it into String[] with Arrays.copyOf throws ArrayStoreException if any element is
		// not a String.
		Object[] imageObjects = (Object[]) getIntent().getExtras().get("VIEW_PAGER_LIST");
		setTitle(getIntent().getExtras().getString("VIEW_PAGER_TITLE"));
		final String[] imagesList = Arrays.copyOf(imageObjects, imageObjects.length, String[].class);

		final ViewPager pager = (ViewPager) findViewById(R.id.product_details_pager);
		pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		final ProductDetailsPagerAdapter mPagerAdapter = new ProductDetailsPagerAdapter();
		pager.setAdapter(mPagerAdapter);
		// The list is assigned after the adapter is attached, so notifyDataSetChanged is what
		// makes the pager read the new count and build pages.
		mPagerAdapter.imagesList = Arrays.asList(imagesList);
		mPagerAdapter.notifyDataSetChanged();
		final View leftButton = findViewById(R.id.product_details_left_button);
		// The pager opens on page 0, where there is nothing to the left, so the left button starts
		// hidden.
		leftButton.setVisibility(View.GONE);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Stepping left from page 0 gives -1, which is ignored.
				final int item = pager.getCurrentItem() - 1;
				if (item >= 0) {
					pager.setCurrentItem(item);
				}
			}
		});

		final View rightButton = findViewById(R.id.product_details_right_button);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final int item = pager.getCurrentItem() + 1;
				// The step is bounded by the adapter count; with 3 images, a press on page 2
				// targets 3, which is not below 3, so nothing moves.
				if (item < pager.getAdapter().getCount()) {
					pager.setCurrentItem(item);
				}
			}
		});

		pager.setAdapter(mPagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {
				// Both buttons are shown first and then hidden at the ends; with one page,
				// position 0 is also the last, and both disappear.
				leftButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				if (position == 0) {
					leftButton.setVisibility(View.GONE);
				}
				if (position == mPagerAdapter.getCount() - 1) {
					rightButton.setVisibility(View.GONE);
				}
			}
		});
		// The first page is not reported as selected: with a single image it is also the last.
		if (mPagerAdapter.getCount() <= 1) {
			rightButton.setVisibility(View.GONE);
		}

	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_slider, menu);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = false;
		// Only the cancel item closes the slider; any other item goes to the superclass.
		if (item.getItemId() == R.id.settings_menu_cancel) {
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * Fragment showing one zoomable image of the pager.
	 */
	public static final class ProductDetailsPagerFragment extends Fragment {
		/**
		 * Only the URL goes into the arguments bundle, which lets FragmentStatePagerAdapter
		 * recreate the page from saved state with the same image.
		 */
		public static ProductDetailsPagerFragment newInstance(final String imageUrl, final Object[] list) {
			final ProductDetailsPagerFragment instance = new ProductDetailsPagerFragment();
			final Bundle params = new Bundle();
			params.putString(IMAGE_URL_KEY, imageUrl);
			instance.setArguments(params);
			return instance;
		}

		/** {@inheritDoc} */
		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				final Bundle savedInstanceState) {
			final String imageUrl = getArguments().getString(IMAGE_URL_KEY);

			final NetworkImageView image = new NetworkImageView(getActivity());

			// Each page gets its own detectors bound to its own image view, so zooming one page
			// leaves the others at their own scale.
			final ScaleImageListener scaleImageListener = new ScaleImageListener(image);
			final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getActivity(), scaleImageListener);

			final DoubleTapListener doubleTapListener = new DoubleTapListener(image);
			final GestureDetector doubleTapDetector = new GestureDetector(getActivity(), doubleTapListener);

			image.setImageUrl(imageUrl, VolleyRequestFacade.getImageLoader());
			image.setOnTouchListener(new View.OnTouchListener() {

				// Touch coordinates recorded on ACTION_DOWN only, so each move event shifts the
				// pivot by the distance from the touch-down point.
				private Float mLastY = 0F;

				private Float mLastX = 0F;

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					final ImageView image = (ImageView) v;

					// The pinch detector sees every event first; while a pinch is in progress,
					// double-tap and pan handling are skipped, so a two-finger gesture only zooms.
					scaleDetector.onTouchEvent(event);
					if (!scaleDetector.isInProgress()) {
						doubleTapDetector.onTouchEvent(event);

						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mLastY = event.getY();
							mLastX = event.getX();
						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							// Panning shifts the scale pivot against the finger and keeps it within
							// [0, width] and [0, height]. For example, with pivotY 100, last Y 200 and
							// current Y 170, the new pivotY is 130.
							final Float pivotY = Math.min(
									Math.max(0, image.getPivotY() + mLastY.floatValue() - event.getY()),
									image.getHeight());
							final Float pivotX = Math.min(
									Math.max(0, image.getPivotX() + mLastX.floatValue() - event.getX()),
									image.getWidth());
							// sometimes the image wanders out of bounds, here it is avoided
							System.out.println(pivotY + " | " + pivotX);
							// The pivot is the point that stays fixed while the view is scaled, so
							// moving it pans a zoomed image; at scale 1 it has no visible effect.
							image.setPivotX(pivotX);
							image.setPivotY(pivotY);

						}
					}
					// Returning true consumes each event, so the view keeps receiving the later
					// events of the same gesture.
					return true;

				}
			});
			return image;
		}

		/*
		 * Inner class used to handle double tab gestures on the product images
		 */
		public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

			private View v;

			public DoubleTapListener(final View v) {
				this.v = v;
			}

			@Override
			public boolean onDown(final MotionEvent e) {
				return true;
			}

			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public boolean onDoubleTap(final MotionEvent e) {
				// A scale at or below 1 jumps to 2x; any larger scale, including a pinch-set 1.5,
				// resets to 1.
				if (v.getScaleX() <= 1.0f) {
					v.setScaleX(2.0f);
					v.setScaleY(2.0f);
				} else {
					v.setScaleX(1.0f);
					v.setScaleY(1.0f);
				}
				return super.onDoubleTap(e);
			}

		}

		/*
		 * Inner class used to handle zoom in/out gestures on the product images
		 */
		public class ScaleImageListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			/**
			 * Last factor computed by onScale, readable through getScale; the view's own scaleX is
			 * what onScale starts from.
			 */
			private float mScaleFactor = 1.f;
			private View v;

			public ScaleImageListener(final View v) {
				this.v = v;
			}

			public float getScale() {
				return this.mScaleFactor;
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onScale(final ScaleGestureDetector detector) {
				// The factor goes on from the photo's scale, which a double tap may have set, and is
				// clamped to [1, 2]. For example, 1.8 * 1.25 = 2.25, which becomes 2.0.
				mScaleFactor = v.getScaleX() * detector.getScaleFactor();
				mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 2.0f));
				// Both axes get the same factor, which keeps the image's aspect ratio.
				v.setScaleX(mScaleFactor);
				v.setScaleY(mScaleFactor);
				return true;
			}
		}
	}

	/**
	 * Pager adapter class used to display a sliding view with full screen images.
	 */
	public final class ProductDetailsPagerAdapter extends FragmentStatePagerAdapter implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Empty until onCreate replaces it, so the pager reports zero pages before then.
		 */
		public List<String> imagesList = new ArrayList<String>();

		public ProductDetailsPagerAdapter() {
			// The adapter is an inner class of the activity and uses the activity's support
			// fragment manager to hold its pages.
			super(getSupportFragmentManager());
		}

		/** {@inheritDoc} */
		@Override
		public int getCount() {
			return imagesList.size();
		}

		/** {@inheritDoc} */
		@Override
		public Fragment getItem(final int position) {
			// Each call builds a new fragment for the URL at that position.
			return ProductDetailsPagerFragment.newInstance(imagesList.get(position), imagesList.toArray());
		}

		/** {@inheritDoc} */
		@Override
		public int getItemPosition(final Object object) {
			// POSITION_NONE marks every existing page as stale whenever notifyDataSetChanged is
			// called, so all pages are rebuilt from the current list.
			return POSITION_NONE;
		}

	}

}
