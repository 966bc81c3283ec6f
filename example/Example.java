// One short example of the library, run against the stand-in server from stubs/authserver (see README).
import com.gw.comp.oauth2.mini.client.GacOauth2Client;
import com.gw.comp.oauth2.mini.client.GacOauth2ClientRegistrationAuthorizationCode;
import com.gw.comp.oauth2.mini.client.GacOauth2ClientRegistrationClientCredentials;
import com.gw.comp.oauth2.mini.client.GacOauth2Provider;
import com.gw.comp.oauth2.mini.core.GrantedAuthority;
import com.gw.comp.oauth2.mini.core.user.GacOAuth2User;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;

import java.net.URI;
import java.util.Scanner;
import java.util.Set;

public class Example {

	public static void main(String[] args) throws Exception {
		// Without an argument the issuer defaults to a local server; build is given only a name
		// and the issuer, so the endpoints come from the server at that address.
		String issuer = args.length > 0 ? args[0] : "http://localhost:9000";
		GacOauth2Provider provider = GacOauth2Provider.build("example", issuer);
		GacOauth2Client client = GacOauth2Client.init("example", provider, "demo-client", "demo-secret");

		GacOauth2ClientRegistrationClientCredentials credentials = client.registerClientCredentials("example-credentials", Set.of("read"));
		// The first call obtains a token for the principal name "batch", and later calls return
		// the same stored client; it throws if the server refuses the client.
		System.out.println("client_credentials access token: " + credentials.getOAuth2AuthorizedClient("batch").getAccessToken().getValue());

		String redirectUri = "http://127.0.0.1:8080/callback";
		GacOauth2ClientRegistrationAuthorizationCode code = client.registerAuthorizationCode("example-code", Set.of("read", "write"), redirectUri);
		System.out.println("Open this address in a browser and sign in as alice / password:");
		// The printed address carries the client id, both scopes, the redirect URI and a fresh
		// state value.
		System.out.println(code.getAuthorizationRequestURI(redirectUri));
		System.out.print("Paste the address you are sent back to (" + redirectUri + "?code=...&state=...): ");
		AuthorizationSuccessResponse back = AuthorizationResponse.parse(new URI(new Scanner(System.in).nextLine().trim())).toSuccessResponse();
		// The state must be one this registration issued, or authentication throws; on success the
		// tokens are stored under the principal alice.
		code.authentication("alice", back.getAuthorizationCode().getValue(), back.getState().getValue());

		GacOAuth2User user = code.getOAuth2User("alice");
		System.out.println("signed in: " + user.getName());
		// Here the authorities are the granted scope names, read and write.
		for (GrantedAuthority authority : user.getAuthorities()) {
			System.out.println("authority: " + authority.getAuthority());
		}
		// Revokes the token at the server and drops the stored client, so a later lookup for alice
		// returns null.
		code.revokeAuthentication("alice");
	}
}
