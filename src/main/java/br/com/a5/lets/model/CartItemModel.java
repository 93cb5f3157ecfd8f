/*
 * Serializable cart line: SKU, quantity, and unit and total price read from snake-case JSON keys,
 * plus a colour icon and the full product.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CartItemModel implements Serializable{
	private static final long serialVersionUID = 9088014777245539915L;
	
	@SerializedName("line_sku")
	public long lineSku;
	@SerializedName("line_sku_quantity")
	public int lineSkuQuantity; 
	@SerializedName("line_price_unit")
	public float linePriceUnit;
	@SerializedName("line_Price_total")
	public float linePriceTotal;

	public String iconColor;
	public ProductModel product;
}
