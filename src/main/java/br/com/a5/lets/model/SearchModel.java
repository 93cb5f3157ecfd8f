/*
 * Serializable search response holding a page of hits in the nested ProductModel form and facet
 * lists for categories, brands, colours and sizes. The term, brand, order, total and page fields
 * describe the query. getProducts converts the hits into the top-level ProductModel and flattens
 * each hit's colour objects into their iconImage strings. Inside this class the nested
 * ProductModel shadows the top-level one, so the conversion names the top-level type with its full
 * package.
 */
package br.com.a5.lets.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchModel implements Serializable{
	private static final long serialVersionUID = -2613099914089741756L;

	/**
	 * Colour reference of a search hit; its toString returns iconImage, which getColorsArray
	 * relies on.
	 */
	public class ProductColor implements Serializable{
		private static final long serialVersionUID = 1L;
		public String iconImage;
		
		@Override
		public String toString(){
			return iconImage;
		}
	}
	
	/**
	 * Search-hit form of a product, in which colours arrive as objects rather than strings.
	 */
	public class ProductModel implements Serializable{
		private static final long serialVersionUID = -6713957325605447634L;
		
		@SerializedName("id")
		public int productId;
		
		@SerializedName("description")
		public String productDescription;
		
		@SerializedName("image")
		public String imageURL;
		
		public String name;
		
		public String brand;
		
		public String brandDescription;
		
		public double defaultPrice;
		
		public double salePrice;
		
		public int installmentNumber;
		
		public double installmentValue;
		
		public ProductColor[] colors;
		
		/**
		 * Maps each colour to its iconImage, in order; no colours give an empty list.
		 */
		public List<String> getColorsArray(){
			List<String> colors = new ArrayList<String>();
			if(this.colors != null)
				for(ProductColor color : this.colors)
					colors.add(color.toString());
			return colors;
		}
	}
	
	public List<ProductModel> items;
	public List<CategoryModel> categoryList;
	public List<BrandModel> brandsList;
	public List<ColorModel> colorsList;
	public List<SizeModel> sizesList;
	
	public String term;
	public String brand;
	public String order;
	
	/**
	 * Number fields let Gson accept either integer or decimal JSON values for the total and the
	 * page.
	 */
	public Number totalResult;
	public Number page;
	
	/**
	 * Returns null when items is null and an empty array for an empty list; otherwise one new
	 * top-level ProductModel per hit, in order, with the shared fields copied. Fields with no
	 * counterpart here, product and measurements, stay at their defaults.
	 */
	public br.com.a5.lets.model.ProductModel[] getProducts(){
		if (items == null)
			return null;
		else{
			List<br.com.a5.lets.model.ProductModel> response = new ArrayList<br.com.a5.lets.model.ProductModel>();
			
			for(ProductModel product : items){
				br.com.a5.lets.model.ProductModel newProd = new br.com.a5.lets.model.ProductModel();
	            newProd.brand = product.brand;
	            newProd.brandDescription = product.brandDescription;
	            newProd.colors = product.getColorsArray();
	            newProd.defaultPrice = product.defaultPrice;
	            newProd.imageURL = product.imageURL;
	            newProd.installmentNumber = product.installmentNumber;
	            newProd.installmentValue = product.installmentValue;
	            newProd.name = product.name;
	            newProd.productDescription = product.productDescription;
	            newProd.productId = product.productId;
	            newProd.salePrice = product.salePrice;
				
				response.add(newProd);
			}
			return response.toArray(new br.com.a5.lets.model.ProductModel[response.size()]);
		}
	}
}
