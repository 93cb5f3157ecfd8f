/*
 * Holds a menu theme and url, and turns the url into two banner category keys: each getter returns
 * its fixed prefix alone when url is null or empty, else the prefix, a hyphen and the url.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class TopMenuItemModel implements Serializable{

	private static final long serialVersionUID = 1720714317141082709L;

	public String theme;
	public String url;
	
	private static final String TOP_BANNER_CATEGORY_PREFIX = "mobile-home-main";
	private static final String OTHER_BANNERS_CATEGORY_PREFIX = "mobile-home-sec";

	public TopMenuItemModel(){
		
	}
	
	public TopMenuItemModel(String theme, String url) {
		super();
		this.theme = theme;
		this.url = url;
	}
	
	/**
	 * For url "promo" this returns "mobile-home-main-promo"; with no url it returns just
	 * "mobile-home-main".
	 */
	public String getTopBannerCategory() {
		
		if (url == null || url.isEmpty()) {
			return TOP_BANNER_CATEGORY_PREFIX;
		}
		else{
			return TOP_BANNER_CATEGORY_PREFIX + '-' + url;
		}
		
	}
	
	public String getOtherBannersCategory() {
		
		if (url == null || url.isEmpty()) {
			return OTHER_BANNERS_CATEGORY_PREFIX;
		}
		else{
			return OTHER_BANNERS_CATEGORY_PREFIX + '-' + url;
		}
		
		
	}
}
