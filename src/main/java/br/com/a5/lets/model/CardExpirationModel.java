/*
 * Holds lists of month and year entries, each wrapping a single string, and flattens them into
 * String arrays.
 */
package br.com.a5.lets.model;

import java.io.Serializable;
import java.util.List;

public class CardExpirationModel implements Serializable{
	private static final long serialVersionUID = 834480854588532961L;
	public class Month implements Serializable{
		public String month;
	}
	public class Year implements Serializable{
		public String year;
	}
	public List<Month> months;
	public List<Year> years;
	/**
	 * Null or empty months give a zero-length array rather than null; otherwise entries keep their
	 * order, e.g. two months yield a two-element array.
	 */
	public String[] getMonthsList(){
		String[] arr = {};
		if (months != null && months.size() > 0){
			arr = new String[months.size()];
			for(int i = 0 ; i < months.size() ; i++){
				arr[i] = months.get(i).month;
			}
		}
		return arr;
	}
	/**
	 * Follows the same rules as getMonthsList, over years.
	 */
	public String[] getYearsList(){
		String[] arr = {};
		if (years != null && years.size() > 0){
			arr = new String[years.size()];
			for(int i = 0 ; i < years.size() ; i++){
				arr[i] = years.get(i).year;
			}
		}
		return arr;
	}
}
