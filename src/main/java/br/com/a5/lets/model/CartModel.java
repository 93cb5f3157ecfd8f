/*
 * Serializable cart totals and items as read from JSON, with snake-case keys mapped for free
 * delivery, installment count, installment value, rate and the item list.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CartModel implements Serializable{

    private static final long serialVersionUID = 1649552577293350287L;

	@SerializedName("free_delivery")
	public boolean freeDelivery;
	public double subtotal;
	public double delivery;    
	public double freight;
	public double total;
    
    @SerializedName("n_installment")
    public double nInstallment;
    
    @SerializedName("v_installment")
    public double vInstallment;
    
    @SerializedName("t_rate")
    public double tRate;
	
	@SerializedName("item")
	public List<CartItemModel> cartItems; 

    /**
     * Promotion, payment-type discount and coupon amounts are boxed Doubles, so they stay null
     * when absent, unlike the primitive totals above, which default to 0.
     */
    public Double promoValue;
    public String promoInfo;
    public Double promoValueFreight;
    public String promoFreightInfo;
    public Double discountValuePaymentType;
    public Double couponValue;
    public String couponNumber;
}
