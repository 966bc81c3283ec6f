/*
 * Keeps a process-wide registry of OAuth2 client credentials keyed by client name, each tied to a
 * provider only by that provider's name. init creates and registers a client, and getByName looks
 * it up. The register methods create grant-specific registrations that find their client again
 * through getByName, so a client must be initialized before its registrations are used.
 */
package com.gw.comp.oauth2.mini.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GacOauth2Client {
	
	private String clientId;
	private String clientSecret;
	private String provider;
	private String clientName;
	
	/**
	 * Private so that init is the only way in; the instance adds itself to clients under its own
	 * name here.
	 */
	private GacOauth2Client(String providerName, String clientNameStr, String clientIdStr, String clientSecretStr) {
		this.clientId = clientIdStr;
		this.clientSecret= clientSecretStr;
		this.clientName = clientNameStr;
		this.provider = providerName;
		clients.put(clientNameStr, this);
	}

    public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	private static Map<String, GacOauth2Client> clients = new ConcurrentHashMap<>();
	public static GacOauth2Client init(String clientName,
			GacOauth2Provider provider,
			String clientIdStr, 
			String clientSecretStr) {
		
		// A second init with the same name fails with a RuntimeException instead of replacing the
		// first client.
		if (clients.containsKey(clientName)) {
			throw new RuntimeException("已经包含名称为:"+ clientName + " 的GacOauth2Client，不能初始化两次");
		}
		// Only the provider's name is kept, so the provider is looked up again from
		// GacOauth2Provider's registry on each use.
		return new GacOauth2Client(provider.getName(),clientName,clientIdStr,clientSecretStr);
	}
	
	public static GacOauth2Client getByName(String name) {
		if (clients.containsKey(name)) {
			return clients.get(name);
		}
		return null;
	}
	
	public GacOauth2ClientRegistrationAuthorizationCode registerAuthorizationCode(String registerId,
			Set<String> scope, 
			String redirectUri){
		return new GacOauth2ClientRegistrationAuthorizationCode(registerId, this.clientName,scope,redirectUri);
	}
	
	public GacOauth2ClientRegistrationClientCredentials registerClientCredentials(String registerId,
			Set<String> scope){
		return new GacOauth2ClientRegistrationClientCredentials(registerId,this.clientName,scope);
	}
}
