/*
 * Serializable product SKU: its id from the id key, size, colour, colour icon and image URLs from
 * the images key.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProductSkuModel implements Serializable{
	private static final long serialVersionUID = -2590645174874242662L;
	@SerializedName("id")
	public long productSkuId;
	public String size;
	public String color;
	public String iconColor;

	@SerializedName("images")
	public List<String> imagesURLs;
}
