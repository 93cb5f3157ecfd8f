/*
 * Serializable size label equal to another SizeModel with the same size string; a null size, null
 * or another type gives false.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class SizeModel implements Serializable{

	private static final long serialVersionUID = 270958331392718941L;
	public String size;

	@Override
	public boolean equals(Object other){
		boolean result = false;
		try{
			SizeModel newObj = (SizeModel) other;
			if (this.size.equals(newObj.size))
				result = true;
		}
		catch(Exception e){}
		return result;
	}
}
