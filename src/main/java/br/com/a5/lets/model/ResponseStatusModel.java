/*
 * Generic response with status and message, plus an order number string.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class ResponseStatusModel implements Serializable{
	private static final long serialVersionUID = 3756092470435793821L;
	public boolean status;
	public String message;
    public String numberOrder;
}
