package com.welrelia.monitor.jmx;

import static com.welrelia.monitor.jmx.Monitors.bind;
import static com.welrelia.monitor.jmx.Monitors.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import net.rubyeye.xmemcached.XMemcachedClient;

class ServiceMonitorsTest {
	private HttpServer http;
	private String answer;
	private int status;

	/**
	 * Starts an HTTP server on a free loopback port and returns that port. The handler reads
	 * answer and status at request time, so a test can change them while the server runs. Paths
	 * ending in /admin/ping/ get the answer body and all others an empty one.
	 */
	private int serve(String body, int code) throws Exception {
		answer = body;
		status = code;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] bytes = (exchange.getRequestURI().getPath().endsWith("/admin/ping/") ? answer : "").getBytes();
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		http.start();
		return http.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		// JUnit makes a new instance per test, so http is null in tests that never called serve.
		if (http != null) {
			http.stop(0);
		}
	}

	@Test
	void analyticsEndpointThroughTheProxySetting() throws Exception {
		// With the proxy properties set, the monitor's HTTP request reaches the local server
		// whatever host it targets.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(serve("", 200)));
		try {
			assertEquals("OK", report("GoodDataAvailabilityMonitor"));
			status = 503;
			// 503 fails, and the message shows that 200 and 302 both count as up.
			assertEquals("FAILURE: Response should have status code 200/302, got 503.", report("GoodDataAvailabilityMonitor"));
			// A server socket that never calls accept still completes the TCP connect, so no
			// answer comes back. The monitor must therefore hit its own read timeout, and that
			// timeout has to be under the 10 seconds allowed here.
			try (ServerSocket silent = new ServerSocket(0)) {
				System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
				assertEquals("FAILURE: java.net.SocketTimeoutException: Read timed out",
						assertTimeoutPreemptively(Duration.ofSeconds(10), () -> report("GoodDataAvailabilityMonitor")));
			}
		} finally {
			// Cleared in finally so later tests do not send HTTP through the proxy port.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	void identityProviderIsCheckedOverHttp() throws Exception {
		bind("java:global/totvs/idp/homePageURL", "https://127.0.0.1:" + serve("", 302) + "/idp/home");
		assertEquals("OK", report("IdentityAvailabilityMonitor"));
		// A value with no scheme is rejected, and the message names the JNDI entry.
		bind("java:global/totvs/idp/homePageURL", "idp.example/home");
		assertEquals("FAILURE: Invalid URL 'idp.example/home' at the JNDI 'java:global/totvs/idp/homePageURL'",
				report("IdentityAvailabilityMonitor"));
		try (ServerSocket silent = new ServerSocket(0)) {
			bind("java:global/totvs/idp/homePageURL", "http://127.0.0.1:" + silent.getLocalPort() + "/idp/home");
			assertEquals("FAILURE: java.net.SocketTimeoutException: Read timed out",
					assertTimeoutPreemptively(Duration.ofSeconds(10), () -> report("IdentityAvailabilityMonitor")));
		}
		// The silent socket is closed by now, so nothing listens on that port and the connect is
		// refused.
		assertTrue(report("IdentityAvailabilityMonitor").startsWith("FAILURE: java.net.ConnectException"));
	}

	@Test
	void licenseServerAcceptsAConnection() throws Exception {
		bind("java:global/webdesk/LSHost", "127.0.0.1");
		// A bound socket is enough for OK: the system accepts the connection although the test
		// never calls accept.
		try (ServerSocket licenseServer = new ServerSocket(0)) {
			bind("java:global/webdesk/LSPort", String.valueOf(licenseServer.getLocalPort()));
			assertEquals("OK", report("LicenseServerAvailabilityMonitor"));
		}
		assertTrue(report("LicenseServerAvailabilityMonitor").startsWith("FAILURE: java.net.ConnectException"));
	}

	@Test
	void nodeRealtimeServerAcceptsAConnection() throws Exception {
		try (ServerSocket nodeServer = new ServerSocket(0)) {
			bind("java:global/node.realtime.url", "http://127.0.0.1:" + nodeServer.getLocalPort() + "/realtime");
			assertEquals("OK", report("NodeJSAvailabilityMonitor"));
		}
		assertTrue(report("NodeJSAvailabilityMonitor").startsWith("FAILURE: java.net.ConnectException"));
		bind("java:global/node.realtime.url", "http://realtime/");
		assertEquals("FAILURE: Invalid URL at standalone.xml: http://realtime/", report("NodeJSAvailabilityMonitor"));
	}

	@Test
	void mailServerTakesTheTestMail() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			Properties properties = new Properties();
			properties.put("mail.smtp.host", "127.0.0.1");
			properties.put("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
			bind("java:jboss/mail/Default", Session.getInstance(properties));
			assertEquals("OK", report("MailServerAvailabilityMonitor"));
			// Without a parameter the mail goes to the default address checked below; toAddress
			// overrides it, and the messages are read in send order.
			assertEquals("OK", report("MailServerAvailabilityMonitor", "toAddress=ops@welrelia.example"));
			assertEquals("test@monitor-mail.example", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
			assertEquals("ops@welrelia.example", smtp.getReceivedMessages()[1].getAllRecipients()[0].toString());
			assertTrue(report("MailServerAvailabilityMonitor", "toAddress=ops@@welrelia").startsWith("FAILURE: javax.mail.internet.AddressException"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	void memcachedRoundTripLeavesNoKey() throws Exception {
		bind("java:global/wcm/cacheServerAddress", "127.0.0.1:11211");
		assertEquals("OK", report("MemcachedAvailabilityMonitor"));
		XMemcachedClient client = new XMemcachedClient("127.0.0.1", 11211);
		try {
			// After a successful check the key check is gone, so the round trip removes what it
			// stored.
			assertNull(client.get("check"));
		} finally {
			client.shutdown();
		}
		// Opening and then closing a socket leaves a port with nothing listening.
		try (ServerSocket closed = new ServerSocket(0)) {
			bind("java:global/wcm/cacheServerAddress", "127.0.0.1:" + closed.getLocalPort());
		}
		assertEquals("FAILURE: Could not save/retrieve data from memcache server.", report("MemcachedAvailabilityMonitor"));
		try (ServerSocket stalling = new ServerSocket(0)) {
			bind("java:global/wcm/cacheServerAddress", "127.0.0.1:" + stalling.getLocalPort());
			// Answers the binary stats request with its end packet, then never answers the set.
			Future<Boolean> closedByClient = Executors.newSingleThreadExecutor().submit(() -> {
				try (Socket connection = stalling.accept()) {
					// 24 bytes is a memcached binary request header. Setting the first byte to
					// 0x81, the response magic, turns it into the reply.
					byte[] header = connection.getInputStream().readNBytes(24);
					header[0] = (byte) 0x81;
					connection.getOutputStream().write(header);
					// Reads until the client closes, so the future completes only once the monitor
					// has given up and closed its connection.
					while (connection.getInputStream().read() != -1) {
					}
					return true;
				}
			});
			assertEquals("FAILURE: Could not save/retrieve data from memcache server.", report("MemcachedAvailabilityMonitor"));
			// The monitor's client must have closed the stalled connection within five seconds.
			assertTrue(closedByClient.get(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void openOfficeProcessRuns(@TempDir Path folder) throws Exception {
		// A copy of sleep named soffice.bin gives a process the monitor recognises, running for 30
		// seconds.
		Path office = Files.copy(Paths.get("/bin/sleep"), folder.resolve("soffice.bin"));
		Process process = new ProcessBuilder(office.toString(), "30").start();
		try {
			assertEquals("OK", report("OpenOfficeServerAvailabilityMonitor"));
		} finally {
			process.destroy();
			// Waiting for exit makes sure the process is gone before the next check expects the
			// failure.
			process.waitFor();
		}
		assertEquals("FAILURE: Process 'soffice' is not running in background as expected.", report("OpenOfficeServerAvailabilityMonitor"));
	}

	@Test
	void solrAnswersItsPingStatus() throws Exception {
		// The monitor appends /admin/ping/ to this URL, as the failure message below shows, and
		// the body carries status OK.
		System.setProperty("totvs/solrURL", "http://127.0.0.1:" + serve("<response><str name=\"status\">OK</str></response>", 200) + "/solr/core");
		assertEquals("OK", report("SolrServerAvailabilityMonitor"));
		// Any other body, even with status 200, is reported as an unexpected response.
		answer = "<html>maintenance</html>";
		assertEquals("FAILURE: Unexpected response from " + System.getProperty("totvs/solrURL") + "/admin/ping/", report("SolrServerAvailabilityMonitor"));
	}

}
