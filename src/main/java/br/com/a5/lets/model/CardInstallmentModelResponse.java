/*
 * Response wrapper holding status, message and the installment options list read from the card
 * JSON key.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardInstallmentModelResponse{
	public Boolean status;
	public String message;
	@SerializedName("card")
	public List<CardInstallmentModel> installments;
}
