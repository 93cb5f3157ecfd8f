/*
 * Screen that creates or edits a delivery address. Intent extras decide the mode: an
 * ADDRESS_OBJECT prefills the form and turns the save into an update. The state is chosen from a
 * remotely loaded list, which then enables a city picker for that state, while an 8-character CEP
 * triggers a lookup that fills street, district, city and state and locks the state picker. The
 * zipcode, state and city id fields are shared by these listeners and read by saveAddress, which
 * validates the form and sends either an update or a new address.
 */
package br.com.a5.lets.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.a5.lets.R;
import br.com.a5.lets.app.BaseActivity;
import br.com.a5.lets.app.SessionManager;
import br.com.a5.lets.model.AddressModel;
import br.com.a5.lets.model.CEPInfoModel;
import br.com.a5.lets.model.CityModel;
import br.com.a5.lets.model.ResponseStatusModel;
import br.com.a5.lets.model.StateModel;
import br.com.a5.lets.model.UserModel;
import br.com.a5.lets.net.VolleyRequestFacade;
import br.com.a5.lets.net.VolleyRequestFacade.VolleyResponseListener;
import br.com.a5.lets.util.ComponentCreator;

import com.android.volley.VolleyError;

import java.util.Arrays;

public class AddressActivity extends BaseActivity {

	/**
	 * Ids are kept as strings, with "" meaning unset; the prefill, the state and city dialogs and
	 * the CEP lookup write them, and saveAddress reads them.
	 */
	private String zipcodeId = "";
	private String stateId = "";
	private String stateDescription = "";
	private String cityId = "";
	private String cityDescription = "";
	
	/**
	 * Non-null only when editing an existing address; it selects update over add on save and
	 * decides where cancel goes.
	 */
	private AddressModel address = null;
	private Boolean isFromList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.analyticsDataSyncer("Android - Endereço");
		setContentView(R.layout.address_detail);
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.uselets_new);
			actionBar.setDisplayShowHomeEnabled(true);
			String title = getResources().getString(R.string.my_addresses_label);
			actionBar.setTitle("  " + title);
		}
		
		if (getIntent().getExtras() != null) {
			
			if (getIntent().getExtras().getBoolean("IS_FOR_SUBMIT_ORDER", false)) {
				ComponentCreator.createAlertDialog(this, "Por favor, insira o endereço para envio.");
				setTitle("Endereço");
			}
			
			// Bundle.getSerializable returns null when the key is absent, which leaves the screen
			// in add mode.
			address = (AddressModel) getIntent().getExtras().getSerializable("ADDRESS_OBJECT");
			
			// getBoolean yields false when the key is absent.
			isFromList = getIntent().getExtras().getBoolean("IS_FROM_ADDRESS_LIST");
		}
		
		TextView submitAddressBtn = (TextView)findViewById(R.id.buttonSubmitAddress);
		submitAddressBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every branch of saveAddress and of the request callbacks it starts dismisses
				// this progress dialog again.
				showProgressDialog();
				saveAddress(address != null);
			}
			
		});
		
		final EditText street = (EditText)findViewById(R.id.editTextStreet);
		final EditText district = (EditText)findViewById(R.id.editTextDistrict);		
		
		final TextView city = (TextView)findViewById(R.id.editTextCity);
		final TextView state = (TextView)findViewById(R.id.editTextState);
		final TextView textViewLabelCity = (TextView)findViewById(R.id.textViewLabelCity);
		final TextView complement = (TextView)findViewById(R.id.editTextComplement);
		final TextView title = (TextView)findViewById(R.id.editTextIdentification);
		final TextView number = (TextView)findViewById(R.id.editTextNumber);
		final TextView cep = (TextView)findViewById(R.id.editTextCep);
		
		// The form is filled before the CEP watcher is attached further down, so prefilling the
		// CEP does not start a lookup.
		if (address != null) {
			cep.setText(address.zipcode);
			street.setText(address.street);
			district.setText(address.quarter);
			number.setText(address.number);
			title.setText(address.title);
			state.setText(address.uf);
			city.setText(address.city);
			complement.setText(address.additional);
			// The city field is made visible here because otherwise only the state picker or a CEP
			// hit reveals it.
			city.setVisibility(View.VISIBLE);
			textViewLabelCity.setVisibility(View.VISIBLE);
			cityDescription = address.city;
			cityId = String.valueOf(address.cityId);
			stateDescription = address.uf;
			stateId = String.valueOf(address.ufId);
			zipcodeId = String.valueOf(address.zipcodeId);
		}
		
		state.setEnabled(true);
		// Kept in a final variable so the CEP miss branch can attach it again after a hit removed
		// it.
		final View.OnClickListener statePicker = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Hides the soft keyboard using the district field's window token before the
				// dialog opens.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(district.getWindowToken(), 0);
				
				showProgressDialog();
				
				// A new state invalidates CEP, city and all ids, so they are cleared before the
				// list loads; clearing the CEP gives length 0 and starts no lookup.
				cep.setText("");
				city.setText("Selecione");
				zipcodeId = "";
				cityDescription = "";
				cityId = "";
				
				stateDescription = "";
				stateId = "";
				
				// On a network error only the progress dialog goes away; the fields stay cleared.
				VolleyRequestFacade.requestUfs(new VolleyResponseListener<StateModel>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissProgressDialog();
					}

					@Override
					public void onResponse(final StateModel response) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AddressActivity.this);
						builder.setTitle("Selecione o estado");
						
						// -1 opens the list with nothing checked.
						builder.setSingleChoiceItems(response.getUfsList(), -1, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A tap only records the choice; the state text changes on OK. If
								// OK is pressed with no tap, stateDescription and stateId stay ""
								// from the clearing above.
								stateId = response.ufs.get(which).ufId.toString();
								stateDescription = response.ufs.get(which).uf;
							}
						});
						
						// OK enables district and city and attaches the city picker, which reads
						// stateId at click time, so it always loads cities of the latest choice.
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								state.setText(stateDescription);
								dialog.dismiss();
								
								district.setEnabled(true);
								
								city.setEnabled(true);
								city.setVisibility(View.VISIBLE);
								city.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										showProgressDialog();
										
										// The dialog built in the response shows only after the
										// cities arrive; on an error the progress dialog closes
										// and nothing else changes.
										VolleyRequestFacade.requestCities(stateId, new VolleyResponseListener<CityModel>() {

											@Override
											public void onResponse(final CityModel response) {
												AlertDialog.Builder builder = new AlertDialog.Builder(AddressActivity.this);
												builder.setTitle("Selecione a cidade");
												
												builder.setSingleChoiceItems(response.getCitiesList(), -1, new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// As with the state list, a tap only stores the id
														// and name; the city text is set on OK.
														cityId = response.cities.get(which).cityId.toString();
														cityDescription = response.cities.get(which).city;
													}
												});
												
												builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														city.setText(cityDescription);
													}
												});
												
												// The dialog is shown before the progress dialog is
												// dismissed, so the screen is never left without one
												// of them.
												AlertDialog dialog = builder.create();
												dialog.show();
												dismissProgressDialog();
											}

											@Override
											public void onErrorResponse(VolleyError error) {
												dismissProgressDialog();
											}
										});
									}
								});
							}
						});
						
						// The state dialog cannot be dismissed by back or outside touch, so the
						// user must press OK; the city dialog keeps the builder's default and can
						// be cancelled.
						builder.setCancelable(false);
						
						AlertDialog dialog = builder.create();
						dialog.show();
						dismissProgressDialog();
					}
				});
			}
			
		};
		state.setOnClickListener(statePicker);
		
		cep.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The lookup runs when the text length is exactly 8: typing the eighth digit
				// starts it, deleting back to 7 does not, and each edit that again lands on 8
				// characters starts another request.
				if(s.toString().length()==8) {
					showProgressDialog();
					
					VolleyRequestFacade.requestCep(s.toString(), new VolleyResponseListener<CEPInfoModel>() {

						@Override
						public void onResponse(CEPInfoModel response) {
							// A hit needs a non-null response with an id above 0; anything else is
							// treated as an unknown CEP.
							if (response != null && response.id > 0) {
								
								zipcodeId = String.valueOf(response.id);
								stateId = String.valueOf(response.ufId);
								cityId = String.valueOf(response.cityId);
								
								// Street text is the prefix and the address joined by one space.
								// Only the ids are copied here; stateDescription and
								// cityDescription keep their earlier values.
								street.setText(response.addressPrefix + " " + response.address);
								district.setText(response.quarter);
								city.setText(response.city);
								city.setVisibility(View.VISIBLE);
								textViewLabelCity.setVisibility(View.VISIBLE);
								// Removing the click listener locks the state to the CEP result;
								// the miss branch below detects this lock through
								// hasOnClickListeners.
								state.setText(response.state);
								state.setOnClickListener(null);
								
								dismissProgressDialog();	
							}
							else {								
								// On a miss, street and district are left for manual entry; the zipcode
								// id goes, and so do the state and city ids and the state lock of an
								// earlier hit, as for any unknown CEP.
								zipcodeId = "";
								if (!state.hasOnClickListeners()) {
									stateId = "";
									cityId = "";
									state.setText("");
									city.setText("");
									state.setOnClickListener(statePicker);
								}
								// Street and district stay editable as plain text with each word
								// capitalized.
								street.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);	
								
								district.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
								district.setEnabled(true);
								
								AlertDialog.Builder dialog = new AlertDialog.Builder(AddressActivity.this);
								dialog.setTitle("Erro ao buscar CEP");
								dialog.setMessage("Não foi possível encontrar o endereço através do CEP.");
								// The only button just closes the dialog; the user retypes the CEP
								// to try again.
								dialog.setNegativeButton("Tentar novamente", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								
								dialog.create().show();
								dismissProgressDialog();
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
							// A network failure only closes the progress dialog and leaves all
							// fields as they are.
							dismissProgressDialog();
						}
					});
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.address, menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Cancel on a new address not opened from the list starts FeaturedCategoriesActivity
		// without finishing this screen; every other case simply finishes.
		if (item.getItemId() == R.id.edit_address_menu_cancel) {
			
			if (address == null && !isFromList) {
				Intent intent = new Intent(this, FeaturedCategoriesActivity.class);
				startActivity(intent);
			}
			else {
				finish();
			}
			
			return true;
		}
		else {
			// Other menu items fall through to the base class.
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void saveAddress(boolean isUpdate) {
		
		// Values are read back from the views by id at save time, not from the locals captured in
		// onCreate.
		String addressTitle = ((TextView)findViewById(R.id.editTextIdentification)).getText().toString();
		String addressCep = ((TextView)findViewById(R.id.editTextCep)).getText().toString();
		String addressStreet = ((TextView)findViewById(R.id.editTextStreet)).getText().toString();
		String addressNumber = ((TextView)findViewById(R.id.editTextNumber)).getText().toString();
		String addressComplement = ((TextView)findViewById(R.id.editTextComplement)).getText().toString();
		String addressDistrict = ((TextView)findViewById(R.id.editTextDistrict)).getText().toString();
		String addressCity = ((TextView)findViewById(R.id.editTextCity)).getText().toString();
		String addressState = ((TextView)findViewById(R.id.editTextState)).getText().toString();
		
		// Checks run in order and only the first failure is reported. The CEP must have at least 8
		// characters: "1234567" is rejected, "12345678" passes.
		if (addressTitle == null || addressTitle.isEmpty()) {
			ComponentCreator.createAlertDialog(this, "Preencha o campo 'informação'.");
			dismissProgressDialog();
		}
		else if (addressCep == null || addressCep.isEmpty() || addressCep.length() < 8) {
			ComponentCreator.createAlertDialog(this, "Preencha o campo 'cep' corretamente.");
			dismissProgressDialog();
		}
		else if (addressStreet == null || addressStreet.isEmpty()) {
			ComponentCreator.createAlertDialog(this, "Preencha o campo 'endereço'.");
			dismissProgressDialog();
		}
		else if (addressNumber == null || addressNumber.isEmpty()) {
			ComponentCreator.createAlertDialog(this, "Preencha o campo 'número'.");
			dismissProgressDialog();
		}
		else if (addressDistrict == null || addressDistrict.isEmpty()) {
			ComponentCreator.createAlertDialog(this, "Preencha o campo 'bairro'.");
			dismissProgressDialog();
		}
		else if (addressCity == null || addressCity.isEmpty()) {
			ComponentCreator.createAlertDialog(this, "Preencha o campo 'cidade'.");
			dismissProgressDialog();
		}
		else if (addressState == null || addressState.isEmpty()) {
			ComponentCreator.createAlertDialog(this, "Preencha o campo 'estado'.");
			dismissProgressDialog();
		}
		else {
			// Ids may already be null from an earlier, rejected save attempt
			if (zipcodeId != null && zipcodeId.isEmpty()) {
				zipcodeId = null;
			}
			if (stateId != null && stateId.isEmpty()) {
				stateId = null;
			}
			if (cityId != null && cityId.isEmpty()) {
				cityId = null;
			}
			
			// An update sends the stored address id and contact as receiver name; city and state
			// go only as ids, not as the shown text.
			if (isUpdate) {
				updateAddress(
						String.valueOf(address.addressId),
						address.contact,
						addressTitle,
						zipcodeId,
						addressNumber,
						addressComplement, 
						addressCep, 
						addressStreet, 
						addressDistrict,
						stateId, 
						cityId);
			}
			else {
				// A new address is sent with the ids nulled above where none were set.
				addAddress(
						addressTitle, //title 
                        addressNumber, //number
                        addressComplement, //addition
                        addressStreet, //street 
                        addressDistrict, //neighbourhood 
                        addressCep, //zipcode 
                        zipcodeId, //zipcodeId 
                        stateId,
                        cityId);
			}
		}
	}
	
	/**
	 * On success it shows a toast, sets RESULT_OK and finishes; a refusal shows the server message
	 * in an alert and a network error shows the error text in a toast, both keeping the screen
	 * open.
	 */
	private void updateAddress(String addressId, String receiverName, String title, String zipcodeId, String number, String additional, String zipcode, String street, String quarter, String ufId, String cityId) {
		VolleyRequestFacade.updateAddress(
				addressId,
				receiverName,
				title,
				zipcodeId,
				number,
				additional,
				zipcode,
				street,
				quarter,
				ufId,
				cityId, new VolleyResponseListener<ResponseStatusModel>() {

			@Override
			public void onResponse(ResponseStatusModel response) {
				if (response.status) {
					// A toast, as an alert would close with the screen unseen.
					Toast.makeText(AddressActivity.this, "Endereço atualizado com sucesso!", Toast.LENGTH_LONG).show();
					AddressActivity.this.dismissProgressDialog();
					
					setResult(RESULT_OK);
					finish();
				}
				else {	
					ComponentCreator.createAlertDialog(AddressActivity.this, response.message);
					AddressActivity.this.dismissProgressDialog();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(AddressActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
				AddressActivity.this.dismissProgressDialog();
			}
		});
	}
	
	private void addAddress(
			String title, 
			String number, 
			String additional, 
			String street, 
			String neighbourhood, 
			String zipcode, 
			String zipcodeId, 
			String stateId, 
			String cityId) {
		
		// The receiver name is the session user's first name, so a logged-in user must be present
		// in SessionManager.
		String name = SessionManager.getInstance().getUser().firstName;
		
		VolleyRequestFacade.saveAddress(
				name, 		
				title, 		 
				number, 		
				additional,
				zipcodeId,
				"true",
				street, 		
				neighbourhood, 		
				zipcode,
				stateId,
				cityId,
				new VolleyResponseListener<ResponseStatusModel>() {

			@Override
			public void onResponse(ResponseStatusModel response) {
				if (response.status) {
					
					// RESULT_OK is set before the refresh, so the caller sees success even if
					// reloading the list fails.
					setResult(RESULT_OK);
					
					// Reloads the address list so the session copy includes the address just
					// saved.
					VolleyRequestFacade.requestUserAddress(new VolleyResponseListener<AddressModel[]>() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ComponentCreator.createAlertDialog(AddressActivity.this, error.getMessage());
							AddressActivity.this.dismissProgressDialog();
						}

						@Override
						public void onResponse(AddressModel[] response) {							
							// On an empty or null list only the progress dialog closes and the
							// screen stays open.
							if (response != null && response.length > 0) {							
								UserModel user = SessionManager.getInstance().getUser();
								
								// Arrays.asList gives a fixed-size list backed by the response
								// array, stored back on the session user.
								user.addresses = Arrays.asList(response);
								SessionManager.getInstance().setUser(user);
																
								// The screen closes first and the progress dialog is dismissed
								// right after.
								finish();
								AddressActivity.this.dismissProgressDialog();
							}
							else {
								AddressActivity.this.dismissProgressDialog();
							}
						}
					});

				}
				else {	
					ComponentCreator.createAlertDialog(AddressActivity.this, response.message);
					AddressActivity.this.dismissProgressDialog();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The server error itself is not shown here, only a generic retry message.
				ComponentCreator.createAlertDialog(AddressActivity.this, "Erro ao salvar o endereço, por favor, tente novamente.");
				AddressActivity.this.dismissProgressDialog();
			}

		});
	}
}
