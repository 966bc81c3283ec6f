/*
 * Storage contract for authorized clients, keyed by registration id plus principal name; the
 * caller chooses load's return type.
 */
package com.gw.comp.oauth2.mini.client;

public interface OAuth2AuthorizedClientService {

	<T extends OAuth2AuthorizedClient> T loadAuthorizedClient(String clientRegistrationId, String principalName);
        
	void saveAuthorizedClient(OAuth2AuthorizedClient authorizedClient, String principalName);

    void removeAuthorizedClient(String clientRegistrationId, String principalName);
}
