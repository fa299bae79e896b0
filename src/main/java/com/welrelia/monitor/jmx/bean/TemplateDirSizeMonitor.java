/*
 * Sums the sizes of the templates subdirectory under each tenant's default directory, with paths
 * read through a read-only datasource, and returns the total as a display string. With no
 * parameter, every tenant row is summed; with a parameter, only the tenant named by its tenantId
 * key is summed. A directory that cannot be measured is logged and skipped, so the total can be
 * partial.
 */
package com.welrelia.monitor.jmx.bean;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;

public class TemplateDirSizeMonitor extends ApplicationServerMonitor {
	private static final String SIZE_QUERY = "SELECT data_value FROM FDN_TENANTDATA WHERE DATA_KEY = 'dirDefault' ";
	private static final String RESTRICTED_SIZE_QUERY = "SELECT data_value FROM FDN_TENANTDATA WHERE DATA_KEY = 'dirDefault' and TENANT_ID = ? ";

	@Override
	public String report() {
		return report(null);
	}

	@Override
	public String report(String parameter) {
		DataSource dataSource = (DataSource) lookup("java:/jdbc/WelreliaDSRO");
		// A null parameter selects the unfiltered query, which has no placeholder, so executeQuery
		// must not bind a value in that case.
		String query = parameter == null ? SIZE_QUERY : RESTRICTED_SIZE_QUERY;
		try (Connection connection = dataSource.getConnection()) {
			try (PreparedStatement statement = connection.prepareStatement(query)) {
				ResultSet resultSet = executeQuery(parameter, statement);
				// The result set is summed while the statement and connection are still open
				// inside both try blocks.
				long totalBytes = sumDirectorySizes(resultSet);
				return FileUtils.byteCountToDisplaySize(totalBytes);
			}
		} catch (SQLException | NumberFormatException e) {
			return reportFailure(e);
		}
	}

	private long sumDirectorySizes(ResultSet resultSet) throws SQLException {
		long totalBytes = 0;
		while (resultSet.next()) {
			// Each row gives a base path; for "/data/t1" the measured directory is
			// /data/t1/templates.
			File directory = new File(resultSet.getString(1), "templates");
			try {
				// sizeOfDirectory throws for a path that is missing or not a directory. Catching
				// per row keeps the remaining tenants in the sum.
				totalBytes += FileUtils.sizeOfDirectory(directory);
			} catch (Exception e) {
				logger.warn("Error while computing volume size for: {} \"{}\"", directory, e.getMessage());
			}
		}
		return totalBytes;
	}

	private ResultSet executeQuery(String parameter, PreparedStatement statement) throws SQLException {
		if (parameter != null) {
			// A missing or non-numeric tenantId throws NumberFormatException, reported as a failure.
			statement.setLong(1, new Long(parametersAsMap(parameter).get("tenantId")));
		}
		return statement.executeQuery();
	}

}
