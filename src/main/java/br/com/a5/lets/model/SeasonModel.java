/*
 * Serializable season name; two are equal when season matches, and a null season, or a null or
 * non-SeasonModel argument, gives false.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class SeasonModel implements Serializable{
	private static final long serialVersionUID = 8992919426321539508L;
	public String season;
	@Override
	public boolean equals(Object other){
		boolean result = false;
		try{
			SeasonModel newObj = (SeasonModel) other;
			if (this.season.equals(newObj.season))
				result = true;
		}
		catch(Exception e){}
		return result;
	}
}
