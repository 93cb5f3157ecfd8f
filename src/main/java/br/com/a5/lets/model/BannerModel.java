/*
 * Serializable banner record filled from JSON, where the image key maps to imageURL and the other
 * fields keep their own names.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerModel implements Serializable{
    private static final long serialVersionUID = -3734153888991940708L;
    @SerializedName("image")
    public String imageURL;

    public String theme;
    public String category;
    public String bannerTitle;
    public String bannerDescription;
    public String bannerValue;
    public String title;

}
