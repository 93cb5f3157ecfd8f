/*
 * Serializable address record filled from JSON by Gson, where the id key feeds addressId. It
 * offers two string views: a short name-and-street label and a one-line full address.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddressModel implements Serializable{

	private static final long serialVersionUID = -5226988405990668657L;

	@SerializedName("id")
	public int addressId;
	public String title;
	public boolean main;
	public String name;
	public String zipcode;
	public int zipcodeId;
	public String street;
	public String number;
	public String additional;
	public String quarter;
	public int cityId;
	public String city;
	public String contact;
	public String uf;
	public int ufId;

	@Override
	public String toString() {
		return name + ": " + street + " " + number;
	}

    /**
     * Joins the parts with fixed separators, so a null part prints as the text null, e.g. street
     * X, number 10 and a null additional begin X 10 null - ...
     */
    public String completeAddress() {
        return street + " " + number +
                " " + additional +
                " - " + quarter +
                " - " + city +
                " - " + uf;
    }
}
