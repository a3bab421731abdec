/*
 * Starts the Spring Boot application with MultipartAutoConfiguration excluded, so Spring Boot does
 * not auto-configure its own multipart request handling.
 */
package valtelor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.web.servlet.MultipartAutoConfiguration;

@SpringBootApplication(exclude = { MultipartAutoConfiguration.class })
public class SampleX5JkBootGradleJarKoApplication {

	public static void main(String[] args) {
		SpringApplication.run(SampleX5JkBootGradleJarKoApplication.class, args);
	}

}
