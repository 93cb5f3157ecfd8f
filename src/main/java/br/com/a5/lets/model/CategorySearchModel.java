/*
 * Plain category search node with a nested childs array, a depth level and a product count.
 */
package br.com.a5.lets.model;

public class CategorySearchModel {
	public String category;
	public String url;
	public CategorySearchModel[] childs;
	
	public Integer level;
	public Integer quantityProducts;
}
