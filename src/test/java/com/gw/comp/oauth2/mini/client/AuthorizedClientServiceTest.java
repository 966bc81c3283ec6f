/*
 * Checks the provider's default authorized-client store: a client saved for a registration and
 * principal comes back as the same object, another principal gets null, and after removal the
 * lookup gives null. A principal name made only of whitespace is refused with
 * IllegalArgumentException.
 */
package com.gw.comp.oauth2.mini.client;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import org.junit.jupiter.api.Test;

class AuthorizedClientServiceTest {

	@Test
	void defaultServiceKeepsClientsPerRegistrationAndPrincipal() {
		OAuth2AuthorizedClientService service = new GacOauth2Provider.Builder("store-test").build().getAuthorizedClientService();
		OAuth2AuthorizedClient ac = new OAuth2AuthorizedClient("reg", "bob", new BearerAccessToken(), null);
		service.saveAuthorizedClient(ac, "bob");
		assertSame(ac, service.loadAuthorizedClient("reg", "bob"));
		assertNull(service.loadAuthorizedClient("reg", "carol"));
		service.removeAuthorizedClient("reg", "bob");
		assertNull(service.loadAuthorizedClient("reg", "bob"));
		// The name is a single space, not an empty string, so a blank principal is refused too.
		assertThrows(IllegalArgumentException.class, () -> service.saveAuthorizedClient(ac, " "));
	}
}
