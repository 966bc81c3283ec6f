package com.gw.comp.oauth2.mini.client;

import static org.junit.jupiter.api.Assertions.*;

import com.gw.comp.oauth2.mini.core.GrantedAuthority;
import com.gw.comp.oauth2.mini.core.user.GacOAuth2User;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenIntrospectionRequest;
import com.nimbusds.oauth2.sdk.TokenIntrospectionResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class AuthorizationServerTest {

	static final String REDIRECT = "http://127.0.0.1:8080/callback";
	static ConfigurableApplicationContext server;
	static String issuer;
	static GacOauth2Provider provider;
	static GacOauth2Client client;
	static GacOauth2ClientRegistrationAuthorizationCode code;

	@BeforeAll
	static void start() {
		// Port 0 lets Spring pick a free port, and the real one is read back from
		// local.server.port to form the issuer.
		server = SpringApplication.run(authserver.AuthorizationServer.class, "--server.port=0");
		issuer = "http://localhost:" + server.getEnvironment().getProperty("local.server.port");
		provider = GacOauth2Provider.build("spring", issuer);
		client = GacOauth2Client.init("demo", provider, "demo-client", "demo-secret");
		code = client.registerAuthorizationCode("code", Set.of("read", "write"), REDIRECT);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void providerByDiscovery() {
		// build registers the provider under its name, so get returns the same object, and a
		// second build with that name throws.
		assertSame(provider, GacOauth2Provider.get("spring"));
		// Only the issuer was given, so these URIs show the endpoints were looked up from the
		// server; they are Spring Authorization Server's standard paths.
		assertEquals(URI.create(issuer + "/oauth2/token"), provider.getTokenEndpointURI());
		assertEquals(URI.create(issuer + "/oauth2/authorize"), provider.getAuthorizationEndpointURI());
		assertEquals(URI.create(issuer + "/oauth2/revoke"), provider.getRevocationEndpointURI());
		assertEquals(URI.create(issuer + "/oauth2/introspect"), provider.getIntrospectionEndpointURI());
		assertThrows(IllegalStateException.class, () -> GacOauth2Provider.build("spring", issuer));
	}

	@Test
	void clients() {
		assertSame(client, GacOauth2Client.getByName("demo"));
		// A taken client name is refused even when every other argument is identical.
		assertThrows(RuntimeException.class, () -> GacOauth2Client.init("demo", provider, "demo-client", "demo-secret"));
	}

	@Test
	void clientCredentials() {
		// A provider with only a token endpoint is enough for the client-credentials flow here.
		GacOauth2Provider explicit = new GacOauth2Provider.Builder("explicit").tokenEndpoint(issuer + "/oauth2/token").build();
		GacOauth2ClientRegistrationClientCredentials cc = GacOauth2Client.init("cc", explicit, "demo-client", "demo-secret")
				.registerClientCredentials("cc", Set.of("read"));
		OAuth2AuthorizedClient ac = cc.getOAuth2AuthorizedClient("batch");
		assertNotNull(ac.getAccessToken());
		// The token is kept per principal: asking again for "batch" returns the same object, while
		// another principal name gets a client of its own.
		assertSame(ac, cc.getOAuth2AuthorizedClient("batch"));
		assertNotSame(ac, cc.getOAuth2AuthorizedClient("other-batch"));

		GacOauth2ClientRegistrationClientCredentials wrong = GacOauth2Client.init("cc-wrong", explicit, "demo-client", "wrong")
				.registerClientCredentials("cc-wrong", Set.of("read"));
		assertThrows(RuntimeException.class, () -> wrong.getOAuth2AuthorizedClient("batch"));
		// With the wrong secret the token request fails, and the exception message carries the
		// server's error code invalid_client.
		assertTrue(assertThrows(RuntimeException.class, () -> wrong.authentication("batch")).getMessage().contains("invalid_client"));
	}

	@Test
	void authorizationCode() throws Exception {
		URI uri = code.getAuthorizationRequestURI(REDIRECT);
		// Parsing with Nimbus shows the URI is a valid authorization request with the client id,
		// both scopes, the redirect URI and a generated state.
		AuthorizationRequest request = AuthorizationRequest.parse(uri);
		assertEquals(new ClientID("demo-client"), request.getClientID());
		assertEquals(Scope.parse("read write"), request.getScope());
		assertEquals(URI.create(REDIRECT), request.getRedirectionURI());
		assertNotNull(request.getState());

		AuthorizationSuccessResponse back = AuthorizationResponse.parse(callback(uri)).toSuccessResponse();
		assertEquals(request.getState(), back.getState());
		String codeValue = back.getAuthorizationCode().getValue();
		// A state that was never issued is refused, and the same code is exchanged successfully on
		// the next line, so the refused call did not use it up.
		assertThrows(RuntimeException.class, () -> code.authentication("alice-code", codeValue, new State().getValue()));
		OAuth2AuthorizedClient ac = code.authentication("alice-code", codeValue, back.getState().getValue());
		// findById returns the registration from the global registry by id, and it holds the very
		// client that authentication returned.
		GacOauth2ClientRegistrationAuthorizationCode found = GacOauth2ClientRegistration.findById("code");
		assertSame(ac, found.getOAuth2AuthorizedClient("alice-code"));
		// A new request URI is built only to get a state this registration issued, so the failure
		// that follows is caused by the made-up code, which the server rejects with invalid_grant.
		String state = AuthorizationRequest.parse(code.getAuthorizationRequestURI(REDIRECT)).getState().getValue();
		assertTrue(assertThrows(RuntimeException.class, () -> code.authentication("alice-code", "made-up", state)).getMessage().contains("invalid_grant"));
	}

	@Test
	void signedInUser() throws Exception {
		signIn("alice-user");
		GacOAuth2User user = code.getOAuth2User("alice-user");
		assertEquals("alice", user.getName());
		assertEquals(Set.of("read", "write"), user.getAuthorities().stream().map(GrantedAuthority::getAuthority).collect(Collectors.toSet()));
		// An unknown principal gives null rather than an exception.
		assertNull(code.getOAuth2User("nobody"));
	}

	@Test
	void revoke() throws Exception {
		OAuth2AuthorizedClient ac = signIn("alice-revoke");
		// "demo" is already taken, so the client with the wrong secret needs a new name.
		GacOauth2ClientRegistrationAuthorizationCode wrong = GacOauth2Client.init("demo-wrong", provider, "demo-client", "wrong")
				.registerAuthorizationCode("code-wrong", Set.of("read"), REDIRECT);
		// Stores alice's real access token under the wrong registration through the provider's
		// service, so revocation has a token to send with bad credentials.
		provider.getAuthorizedClientService().saveAuthorizedClient(new OAuth2AuthorizedClient("code-wrong", "alice", ac.getAccessToken(), null), "alice");
		// Revoking with the wrong secret fails with invalid_client, and the stored client stays in
		// place after the failed call.
		assertTrue(assertThrows(RuntimeException.class, () -> wrong.revokeAuthentication("alice")).getMessage().contains("invalid_client"));
		assertNotNull(wrong.getOAuth2AuthorizedClient("alice"));

		code.revokeAuthentication("alice-revoke");
		assertNull(code.getOAuth2AuthorizedClient("alice-revoke"));
		// Revoking again when nothing is stored completes without throwing.
		code.revokeAuthentication("alice-revoke");
		// Asks the server with the correct credentials whether the revoked access token is still
		// active, and introspection reports it as inactive.
		TokenIntrospectionRequest request = new TokenIntrospectionRequest(provider.getIntrospectionEndpointURI(),
				new ClientSecretBasic(new ClientID("demo-client"), new Secret("demo-secret")), ac.getAccessToken());
		assertFalse(TokenIntrospectionResponse.parse(request.toHTTPRequest().send()).toSuccessResponse().isActive());
	}

	/**
	 * Runs a full sign-in and code exchange, storing the result under the given principal; the
	 * server-side user is always alice, whatever principal is passed.
	 */
	static OAuth2AuthorizedClient signIn(String principal) throws Exception {
		AuthorizationSuccessResponse back = AuthorizationResponse.parse(callback(code.getAuthorizationRequestURI(REDIRECT))).toSuccessResponse();
		return code.authentication(principal, back.getAuthorizationCode().getValue(), back.getState().getValue());
	}

	static URI callback(URI authorize) throws Exception {
		// A fresh CookieManager for each call gives every sign-in its own session, so the cookie
		// set during login is sent with the form post and the authorize request that follows.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Asks for HTML so that the unauthenticated authorize request is answered with a redirect
		// to the login page.
		URI login = location(browser, HttpRequest.newBuilder(authorize).header("Accept", "text/html").build());
		String form = browser.send(HttpRequest.newBuilder(login).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The regex takes the value attribute that follows name="_csrf" in the same tag, and the
		// login is posted with that token.
		Matcher csrf = Pattern.compile("name=\"_csrf\"[^>]*value=\"([^\"]*)\"").matcher(form);
		assertTrue(csrf.find());
		String body = "username=alice&password=password&_csrf=" + URLEncoder.encode(csrf.group(1), StandardCharsets.UTF_8);
		// A successful login redirects back to the authorize request, and following that yields
		// the redirect to REDIRECT with code and state; this last Location is returned without
		// being fetched.
		URI back = location(browser, HttpRequest.newBuilder(login).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build());
		return location(browser, HttpRequest.newBuilder(back).build());
	}

	static URI location(HttpClient browser, HttpRequest request) throws Exception {
		// HttpClient does not follow redirects by default, so each Location is read by hand and
		// resolved against the request URI; a response without one throws NoSuchElementException.
		HttpResponse<Void> response = browser.send(request, HttpResponse.BodyHandlers.discarding());
		return request.uri().resolve(response.headers().firstValue("Location").orElseThrow());
	}
}
