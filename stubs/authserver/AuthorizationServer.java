// Stand-in host, not part of the library: Spring Authorization Server, set up by application.properties beside this file,
// for the tests and the example to run against.
package authserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AuthorizationServer {

	public static void main(String[] args) {
		SpringApplication.run(AuthorizationServer.class, args);
	}
}
