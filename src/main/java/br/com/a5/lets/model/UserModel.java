/*
 * Serializable user profile whose JSON keys map to fields through Gson annotations. The
 * constructor starts favoriteItens empty, while addresses and savedCards stay null until filled.
 * The helpers pick the main address, list addresses as text and test favorites.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserModel implements Serializable{
	
	private static final long serialVersionUID = -3771776889825873826L;
	
	@SerializedName("first_name")
	public String firstName;
	@SerializedName("last_name")
	public String lastName;
	public String email;
	public String gender;
	@SerializedName("document")
	public String cpf;
	public String phone;
	@SerializedName("photo")
	public String photoURL;
	public List<AddressModel> addresses;
	@SerializedName("birth")
	public String birthday;
	public List<CardModel> savedCards;
	public List<Long> favoriteItens;
	public Boolean notificationEnabled;
	
	public UserModel(){
		favoriteItens = new ArrayList<Long>();
	}
	
	/**
	 * Returns the first address flagged main, else the first in the list, so it needs a non-null
	 * list with at least one entry.
	 */
	public AddressModel getMainAddress() {
		AddressModel address = null;
		for (AddressModel currentAddress : addresses) {
			if (currentAddress.main) {
				address = currentAddress;
				break;
			}
		}
		
		if (address == null) {
			address = addresses.get(0);
		}
		
		return address;
	}
	
	/**
	 * Returns null when addresses is null, else one toString entry per address in list order.
	 */
	public String[] getUserAddressList() {
		String[] addressList = null;
		
		if (addresses != null) {
			addressList = new String[addresses.size()];
			
			for (int counter = 0; counter < addresses.size(); counter++) {
				addressList[counter] = addresses.get(counter).toString();
			}
		}
		
		return addressList;
	}
	
	/**
	 * Linear scan that stops at the first match; id 7 against favorites [3, 7] matches on the
	 * second entry.
	 */
	public boolean itemIsFavorited (long itemId) {
		boolean isItemFavorited = false;
		
		for (long favoriteItemId : favoriteItens) {
			if (itemId == favoriteItemId) {
				isItemFavorited = true;
				break;
			}
		}
		
		return isItemFavorited;
	}
}
