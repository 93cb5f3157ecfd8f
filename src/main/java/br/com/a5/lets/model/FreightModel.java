/*
 * Serializable freight response holding a Boolean status, with message, delivery type, delivery
 * days and the freight value all kept as strings.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class FreightModel implements Serializable{
	private static final long serialVersionUID = -6024301589723666231L;
	public Boolean status;
	public String message;
	public String deliveryType;
	public String deliveryDays;
	public String freight;
}
