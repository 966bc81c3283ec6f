/*
 * Runs the client-credentials grant, where the client authenticates as itself with no user
 * redirect. getOAuth2AuthorizedClient serves tokens lazily. It returns the stored entry for the
 * principal name, or, on a miss, requests a new token with authentication and stores it, so later
 * calls reuse that token.
 */
package com.gw.comp.oauth2.mini.client;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.util.Set;

public class GacOauth2ClientRegistrationClientCredentials extends GacOauth2ClientRegistration{

	public GacOauth2ClientRegistrationClientCredentials(String registrationId, String clientName, Set<String> scope) {
		// No redirect URI applies to this grant, so null is passed.
		super(registrationId,
				clientName,
				"client_secret_basic", 
				"client_credentials",
				scope,null);
	}
	
	@Override
	public OAuth2AuthorizedClient getOAuth2AuthorizedClient(String principalName) {
		OAuth2AuthorizedClientService oAuth2AuthorizedClientService
				 = GacOauth2Provider.get(this.getProviderName()).getAuthorizedClientService();
		
		OAuth2AuthorizedClient ac = oAuth2AuthorizedClientService
				.loadAuthorizedClient(this.getRegistrationId(), principalName);
		
		// Only a miss triggers a token request; a stored entry is returned without any further
		// call.
		if (ac == null) {
			try {
				ac = authentication(principalName);
				oAuth2AuthorizedClientService.saveAuthorizedClient(ac, principalName);
			} catch (Exception e) {
				// Network, parse and provider errors are all rethrown unchecked, so the override
				// keeps the base signature without a throws clause.
				throw new RuntimeException("ClientCredentialsGrant模式获取AccessToken发生错误", e);
			}
		}
		return ac;
	}
	
	/**
	 * Does not store the result; principalName only labels the returned entry, since the grant
	 * itself carries no user.
	 */
	public OAuth2AuthorizedClient authentication(String principalName) throws Exception{
		ClientSecretBasic clientSecretBasicAuthentication = new ClientSecretBasic(
				new ClientID(this.getClientId()), new Secret(this.getClientSecret()));
		
		TokenRequest request = new TokenRequest(
				this.getTokenEndpointURI(),
				clientSecretBasicAuthentication,
				new ClientCredentialsGrant(),
				Scope.parse(this.getScope()));
		
		TokenResponse response = TokenResponse.parse(request.toHTTPRequest().send());
		
		if (!response.indicatesSuccess()) {
			TokenErrorResponse errorResponse = response.toErrorResponse();
			throw new RuntimeException("ClientCredentialsGrant模式返回错误结果:"+errorResponse.toJSONObject().toJSONString());
		}
		
		AccessTokenResponse successResponse = response.toSuccessResponse();
		Tokens tokens = successResponse.getTokens();
		return new OAuth2AuthorizedClient(this.getRegistrationId(),principalName,tokens.getAccessToken(),tokens.getRefreshToken());
	}
}
