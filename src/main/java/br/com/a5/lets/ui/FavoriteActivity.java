/*
 * Shows the user's favorite products, fetched once from the server into a ListView. Tapping a row
 * opens ProductDetailsActivity, and a long press asks for confirmation and then removes the
 * product from the server favorites and from the session user's favoriteItens. The
 * backFromProductView flag links these paths to onResume. Once set, every later onResume rebuilds
 * the list, keeping only rows the session user still marks as favorited. The list is never fetched
 * again after onCreate.
 */
package br.com.a5.lets.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.ProductModel;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.widget.NetworkImageView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FavoriteActivity extends BaseActivity {

    private ListView listViewFavorites;
    /**
     * Starts false so the onResume that follows onCreate skips filtering, since the adapter is not
     * set until the request returns; once set to true it is never cleared.
     */
    private Boolean backFromProductView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.analyticsDataSyncer("Android - Favoritos");

        setContentView(R.layout.favorites_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.uselets_new);
            actionBar.setDisplayShowHomeEnabled(true);
            String title = getResources().getString(R.string.favorite_title);
            actionBar.setTitle("  " + title);
        }

        showProgressDialog();

        listViewFavorites = (ListView)findViewById(R.id.listViewForFavorites);
        // The adapter is attached only in this callback, so until the response arrives the list is
        // empty.
        VolleyRequestFacade.requestUserFavorites(new VolleyRequestFacade.VolleyResponseListener<ProductModel[]>() {

            @Override
            public void onResponse(final ProductModel[] response) {

                // The list wraps the response array directly and is only read by the adapter,
                // never added to or removed from.
                final FavoriteAdapter adapter = new FavoriteAdapter(Arrays.asList(response));
                listViewFavorites.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();

                dismissProgressDialog();
            }

            @Override
            public void onErrorResponse(final VolleyError error) {

                dismissProgressDialog();
                Log.d("Uselets", error.getMessage(), error);
                ComponentCreator.createAlertDialog(FavoriteActivity.this, "Ooops.. Aconteceu algum problema ao recuperar seus produtos favoritos.");
            }
        });

        listViewFavorites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                ProductModel product = (ProductModel) parent.getItemAtPosition(position);

                // The tapped row is animated with the image animation supplied by BaseActivity.
                view.startAnimation(getImageAnimation());

                Intent intent = new Intent(FavoriteActivity.this, ProductDetailsActivity.class);
                intent.putExtra("PRODUCT_KEY", product);
                // Extras carry the product and mark the details screen as opened from favorites.
                intent.putExtra("IS_FROM_FAVORITE", true);
                FavoriteActivity.this.startActivity(intent);
                // Set so that, on return, onResume drops any product the user unfavorited from the
                // details screen.
                backFromProductView = true;
            }
        });

        listViewFavorites.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Final so that the nested confirm and response listeners can read the product's
                // id.
                final ProductModel product = (ProductModel) parent.getItemAtPosition(position);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(FavoriteActivity.this);

                // Setting Positive "Yes" Button
                alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();

                        // The product id is sent as a string.
                        VolleyRequestFacade.removeFavorite(String.valueOf(product.productId), new VolleyRequestFacade.VolleyResponseListener<ResponseStatusModel>() {
                            @Override
                            public void onResponse(final ResponseStatusModel response) {

                                UserModel user = SessionManager.getInstance().getUser();
                                // A null response is routed to onErrorResponse so the same
                                // dismissal, log and alert apply.
                                if (response == null) {
                                    onErrorResponse(new VolleyError("Erro ao remover favorito"));
                                } else {
                                    if (response.status) {
                                        // The id is boxed to Long, so the removal matches the
                                        // stored element by value.
                                        user.favoriteItens.remove(Long.valueOf(product.productId));
                                        SessionManager.getInstance().setUser(user);
                                        backFromProductView = true;
                                        // onResume is called directly to reuse its filtering; with
                                        // the flag set it rebuilds the adapter without the removed
                                        // product.
                                        FavoriteActivity.this.onResume();
                                    } else {
                                        onErrorResponse(new VolleyError(response.message));
                                    }

                                    dismissProgressDialog();
                                }
                            }

                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                dismissProgressDialog();
                                Log.d("Uselets", error.getMessage(), error);
                                ComponentCreator.createAlertDialog(FavoriteActivity.this, "Ooops.. Aconteceu algum problema ao remover o produto.");
                            }
                        });

                        // The confirmation dialog closes at once, while the removal request is
                        // still pending behind the progress dialog.
                        dialog.dismiss();
                    }
                });
                // Setting Negative "NO" Button
                alertDialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialog.setMessage("Deseja remover esse item dos seus favoritos?");

                alertDialog.create().show();
                return true;
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // This screen reuses the coupon menu, whose cancel item just closes it.
        getMenuInflater().inflate(R.menu.coupon, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        int optionId = item.getItemId();
        if (optionId == R.id.coupon_cancel) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (backFromProductView) {
            // The current adapter is the source list, so filtering only removes rows and never
            // adds any. For example, three favorites where one was unfavorited in the details
            // screen leave two rows.
            final int countFavorites = listViewFavorites.getAdapter().getCount();
            final List<ProductModel> newList = new ArrayList<ProductModel>();
            UserModel user = SessionManager.getInstance().getUser();
            for (int i = 0; i < countFavorites; i++) {
                ProductModel product = (ProductModel)listViewFavorites.getAdapter().getItem(i);
                if (user.itemIsFavorited(product.productId)) {
                    newList.add(product);
                }
            }
            final FavoriteAdapter adapter = new FavoriteAdapter(newList);
            listViewFavorites.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Holds the product list in position order for the favorites ListView.
     */
    private class FavoriteAdapter extends BaseAdapter {
        private List<ProductModel> products;

        public FavoriteAdapter(final List<ProductModel> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(final int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The position serves as the id, because rows are rebuilt with new adapters rather
            // than tracked by product.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ProductModel product = products.get(position);

            View cell = convertView;

            // A recycled row is reused as it is, and all text and the image are overwritten below
            // so no stale content from an earlier product remains.
            if (cell == null) {
                LayoutInflater inflater = LayoutInflater.from(FavoriteActivity.this);
                // Inflating with a null parent means the layout's root layout parameters are not
                // applied.
                cell = inflater.inflate(R.layout.category_details_grid_item_content_horizontal, null);
            }

            TextView productName = (TextView) cell.findViewById(R.id.textViewProductName);
            TextView productBrand = (TextView) cell.findViewById(R.id.textViewProductBrand);
            TextView productDescription = (TextView) cell.findViewById(R.id.textViewProductDescription);
            NetworkImageView image = (NetworkImageView) cell.findViewById(R.id.category_details_grid_item_content_image);

            productName.setText(product.name);
            productBrand.setText(product.brand);
            productDescription.setText(product.productDescription);

            // The image is loaded asynchronously from the product URL through the shared Volley
            // image loader.
            image.setImageUrl(product.imageURL, VolleyRequestFacade.getImageLoader());

            return cell;
        }

    }

}
