/*
 * Serializable wrapper for a single boxed price, which is null when absent.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class PriceModel implements Serializable{

    private static final long serialVersionUID = -4971736454286601402L;

    public Double price;
}
