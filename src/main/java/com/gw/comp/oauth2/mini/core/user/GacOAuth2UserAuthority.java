/*
 * Wraps one authority string set at construction and returned unchanged; the constructor does not
 * check it for null.
 */
package com.gw.comp.oauth2.mini.core.user;

import com.gw.comp.oauth2.mini.core.GrantedAuthority;

public class GacOAuth2UserAuthority implements GrantedAuthority {
	
	private String authority;
	
	public GacOAuth2UserAuthority(String authority) {
		this.authority = authority;
	}
	
	@Override
	public String getAuthority() {
		return authority;
	}
}
