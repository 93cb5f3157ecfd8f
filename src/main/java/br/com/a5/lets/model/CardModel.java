/*
 * Serializable card record; Gson maps the last_digits and holder_name keys, and brand is read as
 * one of five enum constants.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CardModel implements Serializable{
	private static final long serialVersionUID = 4290576219703115247L;
	public enum Brand {VISA, MASTER, AMEX, DINERS, ELO}
	public long contract;
	public Brand brand;
	@SerializedName("last_digits")
	public String lastDigits;
	@SerializedName("holder_name")
	public String holderName;
}
