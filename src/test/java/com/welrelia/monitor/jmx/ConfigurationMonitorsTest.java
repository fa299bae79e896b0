/*
 * Checks the monitors that only read configuration, and that all of them can be reached over a
 * remote JMX connector. Each test first puts values in JNDI with bind or in system properties and
 * then calls report. The report helper registers the monitors on first use if they are missing.
 */
package com.welrelia.monitor.jmx;

import static com.welrelia.monitor.jmx.Monitors.bind;
import static com.welrelia.monitor.jmx.Monitors.report;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationMonitorsTest {

	@Test
	void everyMonitorIsRegisteredAndAnswersOverRemoteJmx() throws Exception {
		bind("java:global/totvs/idp/enabled", "true");
		// The result is ignored: the call makes sure the monitors are registered before the query
		// below.
		report("IdentityConfigurationMonitor");
		// An RMI URL without a port lets the connector pick a free one; it serves the same
		// platform server the monitors live in.
		JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi://localhost"), null, Monitors.SERVER);
		connectorServer.start();
		try (JMXConnector connector = JMXConnectorFactory.connect(connectorServer.getAddress())) {
			Set<ObjectName> names = connector.getMBeanServerConnection().queryNames(new ObjectName("com.welrelia.monitor:*"), null);
			// Fourteen is the number of monitors MonitorStartup creates.
			assertEquals(14, names.size());
			assertEquals("OK", connector.getMBeanServerConnection().invoke(
					new ObjectName("com.welrelia.monitor:name=IdentityConfigurationMonitor"), "report", null, null));
		} finally {
			connectorServer.stop();
		}
	}

	@Test
	void identityMustBeSwitchedOn() throws Exception {
		// Upper-case TRUE passes, so the comparison ignores case, while yes fails.
		bind("java:global/totvs/idp/enabled", "TRUE");
		assertEquals("OK", report("IdentityConfigurationMonitor"));
		bind("java:global/totvs/idp/enabled", "yes");
		assertEquals("FAILURE: JNDI value 'java:global/totvs/idp/enabled' is not 'true'.", report("IdentityConfigurationMonitor"));
	}

	@Test
	void memcachedMustNotBeALocalMap() throws Exception {
		bind("java:global/wcm/cacheServerAddress", "127.0.0.1:11211");
		assertEquals("OK", report("MemcachedConfigurationMonitor"));
		// Only the configured value is checked, so no memcached server is needed; adding LOCAL_MAP
		// to the address turns OK into the failure.
		bind("java:global/wcm/cacheServerAddress", "127.0.0.1:11211 LOCAL_MAP");
		assertEquals("FAILURE: Memcached is configured with LOCAL_MAP", report("MemcachedConfigurationMonitor"));
	}

	@Test
	void logAndTemporaryFolderSizes(@TempDir Path log, @TempDir Path temp) throws Exception {
		// The 300-byte file sits in a subfolder, so the expected 300 bytes show that nested files
		// are counted.
		Files.write(Files.createDirectory(log.resolve("archive")).resolve("server.log"), new byte[300]);
		Files.write(temp.resolve("upload.tmp"), new byte[500]);
		System.setProperty("jboss.server.log.dir", log.toString());
		System.setProperty("jboss.server.temp.dir", temp.toString());
		assertEquals("300 bytes", report("LogDirSizeMonitor"));
		assertEquals("500 bytes", report("TemporaryDirSizeMonitor"));
	}

}
