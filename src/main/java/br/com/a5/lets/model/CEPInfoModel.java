/*
 * Serializable record of address data tied to a zipcode: state and city with their ids, the street
 * with its prefixes, additional and quarter.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class CEPInfoModel implements Serializable{
	private static final long serialVersionUID = 6390644049370287808L;
	public int id;
	public String zipcode;
	public String state;
	public int ufId;
	public String city;
	public int cityId;
	public String addressPrefix;
	public String addressShortPrefix;
	public String address;
	public String additional;
	public String quarter;
}
