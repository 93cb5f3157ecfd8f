/*
 * Serializable pairing of one cart item with a status flag.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class CartLineModel implements Serializable{
	private static final long serialVersionUID = -3688169585802068874L;
	
	public CartItemModel cartLine;
	public boolean status; 
}
