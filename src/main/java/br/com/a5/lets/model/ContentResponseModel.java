/*
 * Response with a status flag, a message and a content string.
 */
package br.com.a5.lets.model;

public class ContentResponseModel {
	public Boolean status;
	public String message;
	public String content;
}
