/*
 * Serializable category tree node, where childs nest further nodes and level gives depth. It
 * orders by name, compares by name or by category plus url, flattens a subtree and builds an
 * indented label.
 */
package br.com.a5.lets.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategoryModel implements Serializable, Comparable<CategoryModel>{
	private static final long serialVersionUID = -1357973158029155736L;
	public String name;
	public String category;
	public String url;
	public List<CategoryModel> childs;
	public Integer level;
	public Integer quantityProducts;

	@Override
	public String toString() {
		return (name != null?name:category);
	}

	/**
	 * Orders by name alone, so sorting needs every compared node to have a name.
	 */
	@Override
	public int compareTo(CategoryModel another) {
		return name.compareTo(another.name);
	}

	/**
	 * Equal when name and url match, or else, as for a category without a name, when category and
	 * url match. Any other exception counts as not equal.
	 */
	@Override
	public boolean equals(Object other){
		boolean result = false;
		try{
			CategoryModel newObj = (CategoryModel) other;
			if (this.name != null && this.name.equals(newObj.name) && this.url.equals(newObj.url))
				result = true;
			else if(this.category.equals(newObj.category))
				if (this.url.equals(newObj.url))
					result = true;
		}
		catch(Exception e){}
		return result;
	}

	/**
	 * Walks the tree in pre-order: this node first, then each child's own subtree in list order,
	 * e.g. A with children B (which has child C) and D yields A, B, C, D.
	 */
	public List<CategoryModel> getAllChilds() {
		List<CategoryModel> lista = new ArrayList<CategoryModel>();
		lista.add(this);
		if (childs == null || childs.isEmpty()){
			return lista;	
		}else{
			for(CategoryModel v : childs){
				lista.addAll(v.getAllChilds());
			}
			return lista;
		}
	}
	
	
	/**
	 * Named nodes show the name alone; otherwise category and its product count are indented two
	 * spaces per level, e.g. level 2, Shoes and 15 give four spaces, then Shoes (15).
	 */
	public String getDescriptionForLabel(){
		String response = "";
		if (name == null){
			for(int i = level ; i > 0 ; i--){
				response += "  ";
			}
			response += category;
			response += " (" + quantityProducts + ")";
		}else{
			response = name;
		}
		return response;
	}
}
