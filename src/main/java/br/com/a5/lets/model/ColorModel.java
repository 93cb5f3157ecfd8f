/*
 * Serializable colour entry whose equality depends only on color and icon, ignoring rgb and
 * iconImage.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class ColorModel implements Serializable{

	private static final long serialVersionUID = -3819200964277941194L;

	public String color;
	public String icon;
	
	public String rgb;
	public String iconImage;

	/**
	 * A null field, or a null or non-ColorModel argument, ends in false through the caught
	 * exception.
	 */
	@Override
	public boolean equals(Object other){
		boolean result = false;
		try{
			ColorModel newObj = (ColorModel) other;
			if (this.color.equals(newObj.color) && this.icon.equals(newObj.icon))
				result = true;
		}
		catch(Exception e){}
		return result;
	}
}
