/*
 * Stand-in for the JBoss-style application server that deploys the module; not the real host. It
 * does the host's part only: binds the JNDI names and sets the system properties of
 * stubs/standalone.properties, binds the mail session and the datasource, starts the outside
 * services below and calls the module's start class as the server does on deploy.
 */
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welrelia.monitor.jmx.MonitorStartup;

public class StandaloneHost {
	private static final Properties settings = new Properties();

	public static void main(String[] args) throws Exception {
		try (Reader reader = new FileReader("stubs/standalone.properties")) {
			settings.load(reader);
		}
		InitialContext context = new InitialContext();
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("java:")) {
				context.bind(name, settings.getProperty(name));
			} else if (name.startsWith("system.")) {
				System.setProperty(name.substring("system.".length()), settings.getProperty(name));
			}
		}
		// The SMTP server of the mail session: GreenMail, real; it takes mail for any address.
		new GreenMail(new ServerSetup(port("smtp.port"), "127.0.0.1", "smtp")).start();
		Properties mail = new Properties();
		mail.put("mail.smtp.host", "127.0.0.1");
		mail.put("mail.smtp.port", settings.getProperty("smtp.port"));
		context.bind("java:jboss/mail/Default", Session.getInstance(mail));
		// The database: H2 in memory, with the tenants of stubs/tenants.sql.
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:welrelia;DB_CLOSE_DELAY=-1");
		try (Connection connection = dataSource.getConnection()) {
			connection.createStatement().execute("RUNSCRIPT FROM 'stubs/tenants.sql'");
		}
		context.bind("java:/jdbc/WelreliaDSRO", dataSource);
		// Stand-ins for the identity provider's home page and the analytics endpoint: 200 to any GET.
		http("identity.port", exchange -> answer(exchange, 200, "home page"));
		http("analytics.port", exchange -> answer(exchange, 200, "analytics"));
		// Stand-in for Solr: answers the ping of any core with Solr's status, 404 elsewhere.
		http("solr.port", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("/admin/ping/")) {
				answer(exchange, 200, "<response><str name=\"status\">OK</str></response>");
			} else {
				answer(exchange, 404, "not found");
			}
		});
		// Stand-ins for the Node.js realtime server, which takes connections, and for the licence
		// server, which takes the connection and refuses every licence request: it closes at once.
		accept("node.port");
		accept("license.port");
		new MonitorStartup().registerMonitors();
		System.out.println("The monitors are registered; JMX at localhost:9999. Ctrl-C stops.");
	}

	private static int port(String name) {
		return Integer.parseInt(settings.getProperty(name));
	}

	private static void http(String port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port(port)), 0);
		server.createContext("/", handler);
		server.start();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		exchange.sendResponseHeaders(status, body.length());
		exchange.getResponseBody().write(body.getBytes());
		exchange.close();
	}

	private static void accept(String port) throws IOException {
		ServerSocket server = new ServerSocket(port(port), 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket connection = server.accept()) {
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

}
