/*
 * Puts three tenants' folders under a temporary directory and records each folder in an in-memory
 * H2 table of tenant data. That database is bound under the JNDI name the size monitors read. The
 * tests then check totals for all tenants and for the one chosen by the tenantId parameter.
 */
package com.welrelia.monitor.jmx;

import static com.welrelia.monitor.jmx.Monitors.bind;
import static com.welrelia.monitor.jmx.Monitors.report;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tenant 1 holds 100 bytes and 200 in its templates, tenant 2 holds 400 in its templates, and
 * tenant 3's folder is missing.
 */
class TenantDirSizeMonitorsTest {
	@TempDir
	static Path volumes;

	@BeforeAll
	static void tenants() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// later lookups through the datasource still see the table.
		dataSource.setURL("jdbc:h2:mem:tenants;DB_CLOSE_DELAY=-1");
		try (Connection connection = dataSource.getConnection()) {
			connection.createStatement().execute("CREATE TABLE FDN_TENANTDATA (TENANT_ID BIGINT, DATA_KEY VARCHAR(40), DATA_VALUE VARCHAR(400))");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO FDN_TENANTDATA VALUES (?, ?, ?)");
			for (int tenant = 1; tenant <= 3; tenant++) {
				insert.setLong(1, tenant);
				insert.setString(2, "dirDefault");
				insert.setString(3, volumes.resolve("tenant" + tenant).toString());
				insert.execute();
			}
		}
		Files.write(Files.createDirectories(volumes.resolve("tenant1/templates")).resolve("a.html"), new byte[200]);
		Files.write(volumes.resolve("tenant1/logo.png"), new byte[100]);
		Files.write(Files.createDirectories(volumes.resolve("tenant2/templates")).resolve("b.html"), new byte[400]);
		bind("java:/jdbc/WelreliaDSRO", dataSource);
	}

	@Test
	void volumesOfAllTenantsOrOne() throws Exception {
		// 300 for tenant 1 plus 400 for tenant 2; tenant 3 has a row but no folder and adds 0
		// instead of failing.
		assertEquals("700 bytes", report("VolumeDirSizeMonitor"));
		assertEquals("300 bytes", report("VolumeDirSizeMonitor", "tenantId=1"));
		// Parameters may come in any order, and unit=bytes still gives the byte count.
		assertEquals("400 bytes", report("VolumeDirSizeMonitor", "unit=bytes&tenantId=2"));
	}

	@Test
	void templatesOfAllTenantsOrOne() throws Exception {
		// Only the templates subfolders count: 200 plus 400.
		assertEquals("600 bytes", report("TemplateDirSizeMonitor"));
		assertEquals("200 bytes", report("TemplateDirSizeMonitor", "tenantId=1"));
	}

}
