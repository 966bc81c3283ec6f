/*
 * Runs the authorization-code grant for one registration. getAuthorizationRequestURI issues a
 * random state, remembers it, and builds the URI to send the user to. authentication receives the
 * code and state returned on the redirect, checks and consumes the state, exchanges the code at
 * the token endpoint and stores the tokens for the principal. getOAuth2User then reads the stored
 * access token back as a JWT and turns its claims into a user object.
 */
package com.gw.comp.oauth2.mini.client;

import com.gw.comp.oauth2.mini.core.GrantedAuthority;
import com.gw.comp.oauth2.mini.core.user.GacOAuth2User;
import com.gw.comp.oauth2.mini.core.user.GacOAuth2UserAuthority;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GacOauth2ClientRegistrationAuthorizationCode extends GacOauth2ClientRegistration{

	/**
	 * Issued but unused state values; an entry leaves only when authentication consumes it.
	 */
	private Set<String> states = ConcurrentHashMap.newKeySet();

	public GacOauth2ClientRegistrationAuthorizationCode(String registrationId,
			String clientName,
			Set<String> scope,
			String redirectUri) {
		super(registrationId,
				clientName,
				"client_secret_basic", 
				"authorization_code",
				scope,
				redirectUri);
	}
	
	public GacOAuth2User getOAuth2User(String principal)
	{	
		OAuth2AuthorizedClient client = 
				this.getOAuth2AuthorizedClient(principal);
		if (client != null)
		{
			AccessToken accessToken = client.getAccessToken();
			try {
					// Any failure here is wrapped in the RuntimeException below, including a scope
					// claim that is absent (the loop then meets a null array) or is not a list of
					// strings.
					SignedJWT sjwt = SignedJWT.parse(accessToken.getValue());
					JWTClaimsSet claims = sjwt.getJWTClaimsSet();
					String[] scopes = claims.getStringArrayClaim("scope");
					Collection<GrantedAuthority> authorities= new ArrayList<>();
					// Each entry of the scope claim, e.g. ["read","write"], becomes one authority,
					// giving two.
					for(String sc:scopes){authorities.add(new GacOAuth2UserAuthority(sc));}
					return new GacOAuth2User(authorities, claims.getClaims(), "sub");
					} catch (Exception e) 
						{
						throw new RuntimeException("AccessToken转换GacOAuth2User发生错误", e);
						}
		}
		// Null means no tokens are stored for this principal.
		return null;
	}
	
	public URI getAuthorizationRequestURI(String redirectUri) throws Exception{
	
		State state = new State();
		states.add(state.getValue());
		AuthorizationRequest request = 
				new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE),
                       new ClientID(this.getClientId()))
                               .scope(Scope.parse(this.getScope()))
                               .state(state)
                               .redirectionURI(new URI(this.getRedirectUri()))
                               .endpointURI(getAuthorizationEndpointURI())
                               .build();
		return request.toURI();
	}
	
	public OAuth2AuthorizedClient authentication(String principal, String code, String state) throws Exception {
		
		// remove both checks and consumes the state, so each state value is accepted once; a
		// replayed or unknown state fails before any network call.
		if (state == null || !states.remove(state)) {
			throw new RuntimeException("code码模式state校验失败:"+state);
		}

        Scope scope = Scope.parse(this.getScope());
			
		
			AuthorizationCode authorizationCode = new AuthorizationCode(code);
			AuthorizationCodeGrant authorizationGrant = new AuthorizationCodeGrant(authorizationCode,
					new URI(this.getRedirectUri()));



			ClientSecretBasic clientSecretBasicAuthentication = new ClientSecretBasic(
					new ClientID(this.getClientId()), new Secret(this.getClientSecret()));

			TokenRequest request = new TokenRequest(this.getTokenEndpointURI(),
					clientSecretBasicAuthentication ,
					authorizationGrant, scope);

			// send performs the HTTP call; parse turns the reply into either a success or an error
			// response.
			TokenResponse response = TokenResponse.parse(request.toHTTPRequest().send());

			if (!response.indicatesSuccess()) {
				TokenErrorResponse errorResponse = response.toErrorResponse();
				throw new RuntimeException("code码模式返回错误结果:"+errorResponse.toJSONObject().toJSONString());
			}

			AccessTokenResponse successResponse = response.toSuccessResponse();

			Tokens tokens = successResponse.getTokens();
			// The refresh token is null when the server sent none, and it is stored as given.
			OAuth2AuthorizedClient authorizedClient = new OAuth2AuthorizedClient(this.getRegistrationId(),principal,tokens.getAccessToken(),tokens.getRefreshToken());
			this.getAuthorizedClientService().saveAuthorizedClient(authorizedClient, principal);
			return authorizedClient;
	}
}
