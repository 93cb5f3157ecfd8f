/*
 * Serializable response carrying status, message and a token string.
 */
package br.com.a5.lets.model;

import java.io.Serializable;

public class TokenModel implements Serializable{
	private static final long serialVersionUID = 6085917961627913470L;
	public boolean status;
	public String message;
	public String token;
}
