/*
 * Drives Main.main against a local HTTP server used as a proxy and against a closed port. It then
 * checks fw.log and the live child-process count.
 */
package lv.gov.fenbetia.ic.pw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class MainLaunchTest {

	/**
	 * A .invalid host cannot resolve, so the form can only be fetched through the configured
	 * proxy.
	 */
	private static final String FORM_URL = "http://forms.invalid/forms/frmservlet?config=app";

	private static String log() throws Exception {
		return new String(Files.readAllBytes(Paths.get("fw.log")));
	}

	@Test(timeout = 30000)
	public void launchesFrmsalWithProxySettingsAndStopsAtVersionLine() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// Port 0 lets the OS pick a free port. The handler records each request URI and answers
		// with a 17-byte page.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] form = "<html>form</html>".getBytes();
			exchange.sendResponseHeaders(200, form.length);
			exchange.getResponseBody().write(form);
			exchange.close();
		});
		proxy.start();
		Path properties = Paths.get("test-classes", "proxy.properties");
		Files.write(properties, Arrays.asList("?http.proxyHost=localhost", "http.proxyPort=" + proxy.getAddress().getPort()));
		// Counted before the launch so the last assertion can require exactly one new child that
		// is still running.
		long running = ProcessHandle.current().children().count();
		try {
			Main.main(new String[] {"-l", FORM_URL});
		} finally {
			Files.delete(properties);
			proxy.stop(0);
		}
		// A proxied request carries the absolute URL, so the recorded URI equals FORM_URL itself.
		assertEquals(Arrays.asList(FORM_URL), requests);
		String log = log();
		assertTrue(log.contains("-Dhttp.proxyHost=localhost,"));
		assertTrue(log.contains("Loaded 17 bytes from " + FORM_URL));
		assertTrue(log.contains("version 12.2"));
		assertEquals(running + 1, ProcessHandle.current().children().count());
	}

	@Test(timeout = 30000)
	public void stopsAtFrmErrorWhenTheFormCannotBeLoaded() throws Exception {
		int port;
		// Binding port 0 and closing at once gives a port likely left unused, so loading the form
		// fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Main.main(new String[] {"-l", "http://localhost:" + port + "/"});
		assertTrue(log().contains("FRM-92050: http://localhost:" + port + "/"));
	}
}
