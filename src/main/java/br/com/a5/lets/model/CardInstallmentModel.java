/*
 * Serializable set of installment options for one card brand, which it turns into readable
 * Portuguese labels, one per option.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class CardInstallmentModel implements Serializable{
	private static final long serialVersionUID = 8651127247243459944L;
	
	public CardModel.Brand cardBrand;
	public Installment[] installments;
	
	/**
	 * Returns null, not an empty array, when installments is null; otherwise it returns one label
	 * per installment, in order.
	 */
	public String[] getInstallmentsList(){
		String[] response = null;
		if (installments != null){
			response = new String[installments.length];
			for(int i = 0 ; i < installments.length ; i++){
				response[i] = installments[i].toString();
			}
		}
		return response;
	}
	
	public class Installment implements Serializable{
		private static final long serialVersionUID = -496438982298757907L;
		public int installmentNumber;
		public Double installmentValue;
		public Double installmentTaxRate;
		
		@Override
		public String toString(){
			// Example: number 3, value 100.0 and rate 0 give 3x de R$100.0 sem juros, while a
			// positive rate adds the interest-per-month clause instead; doubles print in Java's
			// default format.
			String response = installmentNumber + "x de R$" + installmentValue;
			if (installmentTaxRate > 0)
				response += " com juros de " + installmentTaxRate + " ao m\u00eas";
			else
				response += " sem juros";
			return response;
		}
	}
}
