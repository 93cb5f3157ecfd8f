/*
 * Coupon code with an initial date and an end date.
 */
package br.com.a5.lets.model;

import java.util.Date;

public class CouponModel {
    public String couponCode;
    public Date initialDate;
    public Date endDate;
}
