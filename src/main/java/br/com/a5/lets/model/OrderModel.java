/*
 * Serializable order record that also serves as a paged order list. The page, message and orders
 * fields hold a page of nested OrderModel, while the other fields describe one order.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderModel implements Serializable{
	private static final long serialVersionUID = -2896986634659693691L;
	public Integer page;
	public String message;
	public List<OrderModel> orders;
	
	@SerializedName("id")
	public String orderId;
	public String paymentType;

    /**
     * The statusOrderDetail key fills status, while statusOrder and statusOrderDetailPlus keep
     * their own names.
     */
    @SerializedName("statusOrderDetail")
	public String status;
    public String statusOrder;
    public String statusOrderDetailPlus;
	public String dateTrack1;
	public String dateTrack2;
	public String dateTrack3;
	public String dateTrack4;
	public String date;
	public Double total;
	public Double freight;
	public Double subtotal;
	/**
	 * One line of an order, with item and sku ids, quantity, total price, size, name and colour
	 * icon.
	 */
	public class SkuOrderModel implements Serializable{
		private static final long serialVersionUID = 1L;
		public Long itemId;
		public Long skuId;
		public Integer itemQuantity;
		public Double itemPriceTotal;
		public String itemSize;
		public String itemName;
        public String iconColor;
	}
	public SkuOrderModel[] orderLines;
	
	public String deliveryTime;

    //Cupom
	public Double coupon;
	public String couponCode;
}
