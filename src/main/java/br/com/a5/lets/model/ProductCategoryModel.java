/*
 * Serializable category reference that stores the JSON url key as categoryKey next to the display
 * name.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductCategoryModel implements Serializable {
    private static final long serialVersionUID = 2263916271924965274L;
    public String name;

    @SerializedName("url")
    public String categoryKey;
}
