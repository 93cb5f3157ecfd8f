/*
 * Declares private constants only: four string keys whose values equal their own names, and a
 * fixed-size default permission list holding the single entry "email".
 */
package br.com.a5.lets.net;

import java.util.Arrays;
import java.util.List;

public class FacebookRequestFacade {
	private static final String FACEBOOK_SHARED_PREFERENCES = 	"FACEBOOK_SHARED_PREFERENCES";
	private static final String FACEBOOK_ACCESS_TOKEN = 		"FACEBOOK_ACCESS_TOKEN"; 
	private static final String FACEBOOK_ACCESS_TOKEN_EXPIRATION_TIME = "FACEBOOK_ACCESS_TOKEN_EXPIRATION_TIME"; 
	private static final String FACEBOOK_PERMISSIONS = 			"FACEBOOK_PERMISSIONS";
	
	private static final List<String> FACEBOOK_PERMISSIONS_DEFAULT = Arrays.asList("email");
}
