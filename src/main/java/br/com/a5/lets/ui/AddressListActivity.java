/*
 * Shows the signed-in user's addresses in a list and keeps them in step with the server and the
 * session. Each load goes through VolleyRequestFacade.requestUserAddress, whose reply is stored on
 * the session user via SessionManager and then drawn by the inner AddressAdapter. Creating the
 * screen fetches the addresses; adding or tapping one opens AddressActivity for a result, and
 * coming back from it triggers a refetch in onActivityResult. Removing an address from a row asks
 * for confirmation, calls removeAddress and, on a positive status, refetches and redraws the list.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.AddressModel;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.net.VolleyRequestFacade.VolleyResponseListener;
import br.com.a5.lets.util.ComponentCreator;
import br.com.a5.lets.util.Constants;
import br.com.a5.lets.util.MaskFormatter;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressListActivity extends BaseActivity {
	/**
	 * Created either in onCreate's reply or lazily in onActivityResult, then reused so later
	 * reloads only swap its list.
	 */
	private AddressAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.analyticsDataSyncer("Android - Endereço - Lista");
		// Starts a separate request whose reply only updates the session user; the list itself is
		// filled by the request issued further down.
		getAddressList();
		setContentView(R.layout.addresses);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.uselets_new);
			actionBar.setDisplayShowHomeEnabled(true);
			String title = getResources().getString(R.string.my_addresses_label);
			actionBar.setTitle("  " + title);
		}

		// Clears any progress dialog before showing one for the address request below; each
		// callback of that request dismisses it.
		dismissProgressDialog();
		showProgressDialog();

		TextView addAddress = (TextView) findViewById(R.id.buttonAddAddress);
		ListView addressList = (ListView) findViewById(R.id.listViewForAddress);

		addAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null address means no ADDRESS_USED extra is added, so AddressActivity opens
				// without an address; the IS_FROM_ADDRESS_LIST flag is always set.
				startAddressActivity(null);
			}
		});

		addressList.setOnItemClickListener(new OnItemClickListener() {

			// Opens the address for a result, so that saving it reloads the list in
			// onActivityResult.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AddressModel address = (AddressModel) parent.getItemAtPosition(position);
				Intent intent = new Intent(AddressListActivity.this, AddressActivity.class);
				// Uses the ADDRESS_OBJECT key and sends no IS_FROM_ADDRESS_LIST flag, unlike
				// startAddressActivity.
				intent.putExtra("ADDRESS_OBJECT", address);
				startActivityForResult(intent, Constants.REQUEST_CODE_ADDRESS);
			}
		});

		VolleyRequestFacade.requestUserAddress(new VolleyResponseListener<AddressModel[]>() {

			@Override
			public void onResponse(AddressModel[] response) {
				// The adapter is only set up when at least one address comes back. On an empty or
				// failed reply the adapter field stays null, which onActivityResult handles.
				if (response != null && response.length > 0) {
					UserModel user = SessionManager.getInstance().getUser();
					user.addresses = Arrays.asList(response);
					SessionManager.getInstance().setUser(user);
					// Reads the list back from the session rather than using the array directly,
					// with an empty list as the fallback should the stored list be null.
					List<AddressModel> lista = SessionManager.getInstance().getUser().addresses;
					lista = lista == null ? new ArrayList<AddressModel>() : lista;
					adapter = new AddressAdapter(lista);
					addressList.setAdapter(adapter);
					// Both notifications follow every list change in this class.
					adapter.notifyDataSetChanged();
					adapter.notifyDataSetInvalidated();
					dismissProgressDialog();
				} else {
					dismissProgressDialog();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
			}
		});
	}

	private void startAddressActivity(AddressModel address) {
		Intent intent = new Intent(this, AddressActivity.class);
		if (address != null) {
			intent.putExtra("ADDRESS_USED", address);
		}
		intent.putExtra("IS_FROM_ADDRESS_LIST", true);
		startActivityForResult(intent, Constants.REQUEST_CODE_ADDRESS);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.address_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, whatever its id, closes the screen.
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		showProgressDialog();
		// Refetches regardless of requestCode or responseCode, so coming back from AddressActivity
		// by any path reloads the list.
		VolleyRequestFacade.requestUserAddress(new VolleyResponseListener<AddressModel[]>() {

			@Override
			public void onResponse(AddressModel[] response) {
				UserModel user = SessionManager.getInstance().getUser();
				// The session user's address list is replaced with the reply before the adapter
				// reads it back below.
				user.addresses = Arrays.asList(response);
				SessionManager.getInstance().setUser(user);
				// No adapter exists yet when the list was empty on creation
				if (adapter == null) {
					adapter = new AddressAdapter(new ArrayList<AddressModel>());
					((ListView) findViewById(R.id.listViewForAddress)).setAdapter(adapter);
				}
				// renewList swaps in an empty list when the session holds none, so getCount never
				// works on null.
				adapter.renewList(SessionManager.getInstance().getUser().addresses);
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				dismissProgressDialog();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// Logs the failure, closes the progress dialog and shows an alert; the list on
				// screen is left as it was.
				Log.d("Uselets", error.getMessage(), error);
				dismissProgressDialog();
				ComponentCreator.createAlertDialog(AddressListActivity.this,
						"Ooops.. Aconteceu algum problema ao recuperar os seus endereços.");
			}
		});
	}

	/**
	 * Binds AddressModel rows to the address_resume layout; its list is replaced wholesale through
	 * the constructor or renewList, never edited in place.
	 */
	private class AddressAdapter extends BaseAdapter {
		private List<AddressModel> lista = null;

		public AddressAdapter(List<AddressModel> lista) {
			this.lista = lista;
		}

		public void renewList(List<AddressModel> list) {
			this.lista = list == null ? new ArrayList<AddressModel>() : list;
		}

		@Override
		public int getCount() {
			return lista.size();
		}

		@Override
		public Object getItem(int position) {
			return lista.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the server-side addressId values of each address.
			return lista.get(position).addressId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AddressModel address = (AddressModel) getItem(position);
			if (convertView == null) {
				// A row is inflated only when the ListView offers no recycled view; every field
				// below is rebound on each call either way.
				convertView = LayoutInflater.from(AddressListActivity.this).inflate(R.layout.address_resume, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.textViewAddressTitle), contact = (TextView) convertView
					.findViewById(R.id.textViewAddressContact), street = (TextView) convertView
					.findViewById(R.id.textViewAddressStreet), number = (TextView) convertView
					.findViewById(R.id.textViewAddressNumber), additional = (TextView) convertView
					.findViewById(R.id.textViewAddressAdditional), cityStateCep = (TextView) convertView
					.findViewById(R.id.textViewAddressCityStateCEP);
			ImageView removeButton = (ImageView) convertView.findViewById(R.id.imageViewRemoveAddress);

			// The listener is set again on every bind because a recycled row may have shown
			// another address; the final address captured here is the one that gets deleted.
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(AddressListActivity.this);
					dialog.setTitle("Exclusão de endereço");
					dialog.setMessage("Deseja realmente excluir esse endereço?");
					dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// remover
							showProgressDialog();
							// The id is sent as a string, and the list is not touched until the
							// server replies.
							VolleyRequestFacade.removeAddress(String.valueOf(address.addressId),
									new VolleyResponseListener<ResponseStatusModel>() {

										@Override
										public void onErrorResponse(VolleyError error) {
											Log.d("Uselets", error.getMessage(), error);
											dismissProgressDialog();
											ComponentCreator.createAlertDialog(AddressListActivity.this,
													"Ooops.. Aconteceu algum problema ao remover o endereço.");
										}

										@Override
										public void onResponse(ResponseStatusModel response) {
											dismissProgressDialog();
											// On status true the addresses are fetched again
											// instead of dropping the row locally, so the list
											// mirrors the server; otherwise the server's own
											// message is shown.
											if (response.status) {
												VolleyRequestFacade
														.requestUserAddress(new VolleyResponseListener<AddressModel[]>() {

															@Override
															public void onResponse(AddressModel[] response) {
																UserModel user = SessionManager.getInstance().getUser();
																user.addresses = Arrays.asList(response);
																SessionManager.getInstance().setUser(user);
																// Calls this adapter's own renewList, then notifies
																// through the activity's adapter field.
																renewList(user.addresses);
																adapter.notifyDataSetChanged();
																adapter.notifyDataSetInvalidated();

																ComponentCreator
																		.createAlertDialog(AddressListActivity.this,
																				"Endereço removido com sucesso.");

															}

															@Override
															public void onErrorResponse(VolleyError error) {
																Toast.makeText(AddressListActivity.this, error.getMessage(),
																		Toast.LENGTH_LONG).show();
															}
														});
											} else {
												ComponentCreator.createAlertDialog(AddressListActivity.this, response.message);
											}
										}
									});
						}
					});
					dialog.create().show();
				}
			});

			title.setText(address.name);
			contact.setText(address.contact);
			street.setText(address.street);
			number.setText(address.number);
			// A missing or empty complement hides its line so no blank row is left.
			if (address.additional != null && !address.additional.isEmpty()) {
				additional.setText(address.additional);
				additional.setVisibility(View.VISIBLE);
			} else {
				additional.setVisibility(View.GONE);
			}

			String zipcode = address.zipcode;
			// Restores one dropped leading zero: a seven-digit code such as 1310100 becomes
			// 01310100 before the #####-### mask is applied. Only one zero is ever added, so a
			// six-digit code stays at seven digits.
			if (zipcode.length() < 8) {
				zipcode = "0" + zipcode;
			}
			MaskFormatter formatter = new MaskFormatter("#####-###");
			zipcode = formatter.valueToString(zipcode);

			cityStateCep.setText(address.city + ", " + address.uf + ". " + zipcode);

			return convertView;
		}
	}

	/**
	 * Fetches the addresses and stores them on the session user only when at least one comes back;
	 * empty replies and errors change nothing and show nothing.
	 */
	private void getAddressList() {
		VolleyRequestFacade.requestUserAddress(new VolleyResponseListener<AddressModel[]>() {
			@Override
			public void onResponse(AddressModel[] response) {
				if (response != null && response.length > 0) {
					UserModel user = SessionManager.getInstance().getUser();
					user.addresses = Arrays.asList(response);
					SessionManager.getInstance().setUser(user);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
}
