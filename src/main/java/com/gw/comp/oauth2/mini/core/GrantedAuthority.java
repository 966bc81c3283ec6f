/*
 * One authority as a string, such as a granted scope name.
 */
package com.gw.comp.oauth2.mini.core;

public interface GrantedAuthority {

	String getAuthority();
}
