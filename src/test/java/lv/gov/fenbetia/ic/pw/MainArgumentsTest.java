/*
 * Runs Main.main with three malformed argument sets and checks fw.log for each rejection message
 * and for no subprocess start.
 */
package lv.gov.fenbetia.ic.pw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class MainArgumentsTest {

	@Test
	public void badArgumentsAreLoggedAndNothingIsStarted() throws Exception {
		Main.main(new String[] {"-l", "notaurl"});
		Main.main(new String[] {"nohttp"});
		Main.main(new String[0]);
		// The log is read once after all three calls, so each contains check passes if any call
		// wrote that text.
		String log = new String(Files.readAllBytes(Paths.get("fw.log")));
		assertTrue(log.contains("Wrong arguments, correct URL not found"));
		assertFalse(log.contains("Starting SubProcess"));
		assertTrue(log.contains("URl is not OK"));
		assertTrue(log.contains("Wrong arguments count"));
	}
}
