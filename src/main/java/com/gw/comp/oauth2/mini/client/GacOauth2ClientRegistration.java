/*
 * Base for grant-specific client registrations: each instance records its grant settings and
 * registers itself in a static map by registration id when constructed. Credentials, endpoints and
 * the token store are not held here. They are resolved on every call, first from the client name
 * through GacOauth2Client, then from the provider name through GacOauth2Provider.
 * revokeAuthentication ties these together: it loads the principal's stored tokens, asks the
 * provider to revoke the access token and removes the stored entry only after the provider reports
 * success.
 */
package com.gw.comp.oauth2.mini.client;

import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class GacOauth2ClientRegistration {
	
	private String clientAuthenticationMethod;
    private String authorizationGrantType;
    private String redirectUri;
    private Set<String> scope;
    private String registrationId;
    private String clientName;
    
	public String getClientAuthenticationMethod() {
		return clientAuthenticationMethod;
	}
	public String getAuthorizationGrantType() {
		return authorizationGrantType;
	}
	public String getRedirectUri() {
		return redirectUri;
	}
	public Set<String> getScope() {
		return scope;
	}
	public String getRegistrationId() {
		return registrationId;
	}
	public String getClientName() {
		return clientName;
	}
	
	public GacOauth2ClientRegistration(String registrationId,
			String clientName,
			String clientAuthenticationMethod,
			String authorizationGrantType,
			Set<String> scope,
			String redirectUri) {
		this.clientName = clientName;
		this.clientAuthenticationMethod = clientAuthenticationMethod;
		this.authorizationGrantType = authorizationGrantType;
		this.redirectUri = redirectUri;
		this.scope = scope;
		this.registrationId = registrationId;
		
		// put replaces any earlier registration with the same id, so the newest one wins.
		clientRegistrations.put(this.registrationId,this);
	}
	
	private static Map<String,GacOauth2ClientRegistration> clientRegistrations = new ConcurrentHashMap<>();
	/**
	 * Returns null for an unknown id; the cast is unchecked, so asking for the wrong subclass
	 * fails with ClassCastException at the caller's assignment.
	 */
	public static <T extends GacOauth2ClientRegistration> T findById(String registrationId) {
		if (clientRegistrations.containsKey(registrationId)) {
			return (T)clientRegistrations.get(registrationId);
		}
		return null;
	}
	
	protected String getProviderName() {
		return this.getClient().getProvider();
	}
	
	protected String getClientId() {
		return this.getClient().getClientId();
	}
	
	protected String getClientSecret() {
		return this.getClient().getClientSecret();
	}
	
	/**
	 * If no client was registered under this name this returns null, and the credential and
	 * provider getters above then fail with NullPointerException.
	 */
	public GacOauth2Client getClient(){
		return GacOauth2Client.getByName(this.getClientName());
	}
	
	protected URI getTokenEndpointURI() throws Exception{
		return GacOauth2Provider.get(getProviderName()).getTokenEndpointURI();
	}
	
	protected URI getRevocationEndpointURI() throws Exception{
		return GacOauth2Provider.get(getProviderName()).getRevocationEndpointURI();
	}
	
	protected URI getAuthorizationEndpointURI() throws Exception{
		return GacOauth2Provider.get(getProviderName()).getAuthorizationEndpointURI();
	}
	
	protected OAuth2AuthorizedClientService getAuthorizedClientService() {
		return GacOauth2Provider.get(getProviderName()).getAuthorizedClientService();
	}

	public OAuth2AuthorizedClient getOAuth2AuthorizedClient(String principal){
		return this.getAuthorizedClientService().loadAuthorizedClient(this.getRegistrationId(), principal);
	}
	
	public void revokeAuthentication(String principal) throws Exception
	{		
		ClientSecretBasic clientSecretBasicAuthentication = 
			new ClientSecretBasic(
					new ClientID(this.getClientId()), new Secret(this.getClientSecret()));
		
		// For a client-credentials registration the override fetches and stores a token when none
		// is stored, so revoking there first obtains a token and then revokes it.
		OAuth2AuthorizedClient ac = this.getOAuth2AuthorizedClient(principal);
		if (ac == null) {
			return;
		}
		
		TokenRevocationRequest request = new TokenRevocationRequest(
				this.getRevocationEndpointURI(),
				clientSecretBasicAuthentication, 
				ac.getAccessToken());
		
		HTTPResponse response = request.toHTTPRequest().send();
		System.out.println(response.toString());
		// On failure the stored entry is kept and the response body is reported in the
		// RuntimeException.
		if (!response.indicatesSuccess()) {
			throw new RuntimeException("撤销AccessToken返回错误结果:"+response.getBody());
		}
		this.getAuthorizedClientService().removeAuthorizedClient(this.getRegistrationId(), principal);
	}
}
