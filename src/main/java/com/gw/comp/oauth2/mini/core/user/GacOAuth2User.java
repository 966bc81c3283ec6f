/*
 * Holds a signed-in user's authorities and attribute map. The name is not kept on its own but read
 * from the attributes under nameAttributeKey.
 */
package com.gw.comp.oauth2.mini.core.user;

import com.gw.comp.oauth2.mini.core.GrantedAuthority;

import java.util.Collection;
import java.util.Map;

public class GacOAuth2User {
	
	private Collection<GrantedAuthority> authorities;
	private Map<String, Object> attributes;
	private String nameAttributeKey;
	
	public GacOAuth2User(Collection<GrantedAuthority> authorities, Map<String, Object> attributes, String nameAttributeKey) {
		this.authorities = authorities;
		this.attributes = attributes;
		this.nameAttributeKey = nameAttributeKey;
	}
	
	public String getName() {
		// Returns null when the key is absent; a non-String value makes the cast throw
		// ClassCastException.
		return (String)attributes.get(nameAttributeKey);
	}
	public Collection<GrantedAuthority> getAuthorities() {
		return authorities;
	}
	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
