/*
 * Serializable product record read from JSON, where the id, description and image keys fill
 * productId, productDescription and imageURL. SearchModel.getProducts also builds it from search
 * hits.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProductModel implements Serializable{
	
	private static final long serialVersionUID = 4419976454188586130L;
	
	/**
	 * Sort options for product listings.
	 */
	public enum SortingRule
    {
	    MOST_RECENT,
	    LOWEST_PRICE,
	    HIGHEST_PRICE,
	    ALPHABETICALLY_ASC,
	    ALPHABETICALLY_DESC,
        DEFAULT
    }
	
	@SerializedName("id")
	public int productId;
	
	@SerializedName("description")
	public String productDescription;
	
	@SerializedName("image")
	public String imageURL;
	
	public String name;
	
	public ProductModel product;
	
	public String brand;
	
	public String brandDescription;
	
	public String measurements;
	
	public double defaultPrice;
	
	public double salePrice;
	
	public int installmentNumber;
	
	public double installmentValue;
	
	/**
	 * Colour entries kept as strings; getProducts fills this list with each colour's iconImage.
	 */
	public List<String> colors;
}
