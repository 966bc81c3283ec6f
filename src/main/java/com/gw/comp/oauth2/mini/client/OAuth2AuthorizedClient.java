/*
 * Holds the tokens obtained for one registration and principal, as stored and looked up by the
 * authorized-client service. All four values are set once in the constructor and have no setters.
 */
package com.gw.comp.oauth2.mini.client;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

public class OAuth2AuthorizedClient {
	
	private String clientRegistrationId;
	private String principalName;
	private AccessToken accessToken;
	/**
	 * May be null; the tests build clients by hand with no refresh token.
	 */
	private RefreshToken refreshToken;
	
	public OAuth2AuthorizedClient(String clientRegistrationId, String principalName, AccessToken accessToken, RefreshToken refreshToken) {
		this.clientRegistrationId = clientRegistrationId;
		this.principalName = principalName;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}
	
	public String getClientRegistrationId() {
		return clientRegistrationId;
	}
	public String getPrincipalName() {
		return principalName;
	}
	public AccessToken getAccessToken() {
		return accessToken;
	}
	public RefreshToken getRefreshToken() {
		return refreshToken;
	}
}
