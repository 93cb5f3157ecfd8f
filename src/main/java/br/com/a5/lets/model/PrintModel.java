/*
 * Serializable print entry equal to another only when both source and icon match; null fields, or
 * a null or non-PrintModel argument, give false.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class PrintModel implements Serializable{
	private static final long serialVersionUID = -6391909491242988598L;
	public String icon;
	public String source;
	
	@Override
	public boolean equals(Object other){
		boolean result = false;
		try{
			PrintModel newObj = (PrintModel) other;
			if (this.source.equals(newObj.source) && this.icon.equals(newObj.icon))
				result = true;
		}
		catch(Exception e){}
		return result;
	}
}
