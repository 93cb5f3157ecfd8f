/*
 * Serializable brand record whose equality needs both brand and id to match, while the hash uses
 * brand alone, so equal objects still hash alike.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class BrandModel implements Serializable{
	private static final long serialVersionUID = 8949299193812263899L;
	
	public Integer id;
	public String brand;
	public String url;
	public Integer quantityProducts;
	
	@Override
	public String toString(){
		return brand;
	}
	
	/**
	 * A null or non-BrandModel argument, or a null brand or id here, throws inside the try and
	 * yields false.
	 */
	@Override
	public boolean equals(Object other){
		boolean result = false;
		try{
			BrandModel newObj = (BrandModel) other;
			if (this.brand.equals(newObj.brand) && this.id.equals(newObj.id))
				result = true;
		}
		catch(Exception e){}
		return result;
	}
	
	/**
	 * Equal brands, as equals sees them, have the same hash.
	 */
	@Override
	public int hashCode(){
		return brand == null ? 0 : brand.hashCode();
	}
}
