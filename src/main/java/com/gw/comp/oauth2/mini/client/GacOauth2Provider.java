/*
 * Describes an OAuth2 authorization server under a name and keeps every built provider in a static
 * registry, which registrations consult through get. Builder either discovers the endpoints from
 * the issuer's published metadata or takes them as given strings, then registers the result. Each
 * provider also owns the token store used by every registration whose client points at it,
 * defaulting to an in-memory one.
 */
package com.gw.comp.oauth2.mini.client;

import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.id.Issuer;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GacOauth2Provider {
	
	private String name;
	
	private String issuer;
	
	private URI authorizationEndpointURI;
	
	private URI introspectionEndpointURI;
	
	private URI tokenEndpointURI;
	
	private URI revocationEndpointURI;
	
	/**
	 * Store for authorized clients keyed by registration id and principal; never null after
	 * construction.
	 */
	private OAuth2AuthorizedClientService authorizedClientService;
	
	public String getName() {
		return name;
	}
	
	public String getIssuer() {
		return issuer;
	}

	public URI getAuthorizationEndpointURI() {
		return authorizationEndpointURI;
	}

	public URI getIntrospectionEndpointURI() {
		return introspectionEndpointURI;
	}

	public URI getTokenEndpointURI() {
		return tokenEndpointURI;
	}

	public URI getRevocationEndpointURI() {
		return revocationEndpointURI;
	}

	public OAuth2AuthorizedClientService getAuthorizedClientService() {
		return authorizedClientService;
	}

	private GacOauth2Provider(
			String providerName,
			String issuerUri,
			URI authorizationEndpointURI,
			URI introspectionEndpointURI,
			URI tokenEndpointURI,
			URI   revocationEndpointURI,
			OAuth2AuthorizedClientService oAuth2AuthorizedClientService) {
		
		this.name = providerName;
		this.issuer = issuerUri;
		
		this.authorizationEndpointURI = authorizationEndpointURI;
		this.introspectionEndpointURI = introspectionEndpointURI;
		this.tokenEndpointURI = tokenEndpointURI;
		this.revocationEndpointURI = revocationEndpointURI;
		
		this.authorizedClientService = oAuth2AuthorizedClientService;
		// Without a supplied store each provider gets its own in-memory one, so tokens are not
		// shared between providers.
		if (oAuth2AuthorizedClientService == null) {
			authorizedClientService = new InMemoryOAuth2AuthorizedClientService();
		}
	}
	
	private static Map<String, GacOauth2Provider> providers = new ConcurrentHashMap<>();
	
	public static class Builder{
		private String providerName;
		private String issuerUri;
		private String authorizationEndpoint;
		private String introspectionEndpoint;
		private String tokenEndpoint;
		private String revocationEndpoint;
		private OAuth2AuthorizedClientService oAuth2AuthorizedClientService;
		
		public Builder(String providerName) {
			this.providerName = providerName;
		}
		
		public Builder issuerUri(String issuerUri) {
			this.issuerUri = issuerUri;
			return this;
		}
		
		public Builder authorizationEndpoint(String authorizationEndpoint) {
			this.authorizationEndpoint = authorizationEndpoint;
			return this;
		}
		
		public Builder introspectionEndpoint(String introspectionEndpoint) {
			this.introspectionEndpoint = introspectionEndpoint;
			return this;
		}
		
		public Builder tokenEndpoint(String tokenEndpoint) {
			this.tokenEndpoint = tokenEndpoint;
			return this;
		}
		
		public Builder revocationEndpoint(String revocationEndpoint) {
			this.revocationEndpoint = revocationEndpoint;
			return this;
		}
		
		public Builder authorizedClientService(OAuth2AuthorizedClientService authorizedClientService){
			this.oAuth2AuthorizedClientService = authorizedClientService;
			return this;
		}
		
		public GacOauth2Provider build() {
			try {
				GacOauth2Provider provider = null;
				// An issuer takes precedence: the endpoint strings set on the builder are ignored,
				// and the endpoints come from the discovered metadata, fetched with 3000 ms
				// connect and read timeouts.
				if (issuerUri != null) {
					AuthorizationServerMetadata serverMetadata = AuthorizationServerMetadata.resolve(new Issuer(issuerUri), 3000, 3000);
					provider = new GacOauth2Provider(
							providerName,
							issuerUri,
							serverMetadata.getAuthorizationEndpointURI(),
							serverMetadata.getIntrospectionEndpointURI(),
							serverMetadata.getTokenEndpointURI(),
							serverMetadata.getRevocationEndpointURI(),
							oAuth2AuthorizedClientService);
				}else {
					// Without an issuer each endpoint is parsed from its string; an unset endpoint
					// stays null, and a malformed one throws URISyntaxException.
					provider = new GacOauth2Provider(
							providerName,
							null,
							 authorizationEndpoint == null? null:new URI(authorizationEndpoint),
							 introspectionEndpoint== null? null:new URI(introspectionEndpoint),
							 tokenEndpoint== null? null:new URI(tokenEndpoint),
							 revocationEndpoint== null? null:new URI(revocationEndpoint),
							oAuth2AuthorizedClientService);
				}
				
				// The duplicate check runs after the metadata fetch, so a repeated name still
				// costs the network call before failing.
				if (providers.containsKey(providerName)) {
					throw new RuntimeException("已经包含名称为:"+ providerName + " 的GacOauth2Provider，不能build两次");
				}
				providers.put(providerName,provider);
				return provider;
			}
			catch (Exception e) {
				// Every failure, including the duplicate-name RuntimeException, reaches the caller
				// as an IllegalStateException with the same message.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Shortcut for a discovery-based provider with the default in-memory store.
	 */
	public static GacOauth2Provider build(String name, String issuerUri) {
		return new Builder(name).issuerUri(issuerUri).build();
	}
	
	/**
	 * Returns null when no provider was built under this name.
	 */
	public static GacOauth2Provider get(String name) {
		if (providers.containsKey(name)) {
			return providers.get(name);
		}
		return null;
	}
	
}
