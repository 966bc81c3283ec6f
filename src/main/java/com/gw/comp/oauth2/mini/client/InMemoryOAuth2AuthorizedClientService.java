/*
 * Keeps authorized clients in a concurrent map keyed by registration id and principal name, so one
 * principal can hold a separate client for each registration. Save, load and remove each build a
 * fresh key from those two strings, so a lookup finds an entry only when both values match the
 * ones it was saved under.
 */
package com.gw.comp.oauth2.mini.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryOAuth2AuthorizedClientService implements OAuth2AuthorizedClientService {
	
	private Map<OAuth2AuthorizedClientId, OAuth2AuthorizedClient> authorizedClients = new ConcurrentHashMap<>();
	
	@Override
	public <T extends OAuth2AuthorizedClient> T loadAuthorizedClient(String clientRegistrationId, String principalName) {
		// The cast is unchecked, so the caller chooses T and a mismatched type fails at the
		// caller's assignment; an unknown pair returns null.
		return (T)authorizedClients.get(new OAuth2AuthorizedClientId(clientRegistrationId, principalName));
	}
	
	@Override
	public void saveAuthorizedClient(OAuth2AuthorizedClient authorizedClient, String principalName) {
		// The key takes the registration id from the client but the principal from the argument,
		// and an existing entry for the same pair is replaced.
		authorizedClients.put(new OAuth2AuthorizedClientId(authorizedClient.getClientRegistrationId(), principalName), authorizedClient);
	}
	
	@Override
	public void removeAuthorizedClient(String clientRegistrationId, String principalName) {
		// Removing a pair that was never saved does nothing.
		authorizedClients.remove(new OAuth2AuthorizedClientId(clientRegistrationId, principalName));
	}
}
