/*
 * Serializable response with status and message plus contact values for email, phone, twitter and
 * facebook.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class ContactUsModel implements Serializable{
	private static final long serialVersionUID = -7271747307187184980L;
	public Boolean status;
	public String message;
	public String operation;
	public String email;
	public String phone;
	public String twitter;
	public String facebook;
}
