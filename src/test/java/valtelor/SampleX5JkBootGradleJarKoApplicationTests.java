/*
 * Checks that the full Spring application context starts without errors.
 */
package valtelor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class SampleX5JkBootGradleJarKoApplicationTests {

	@Test
	void contextLoads() {
	}

}
