/*
 * Sends a GET request to a fixed HTTP address and turns the response status into an ok or failure
 * report. Status 200 or 302 counts as available. Any other status, or an IOException while reading
 * the response, is reported as a failure.
 */
package com.welrelia.monitor.jmx.bean;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GoodDataAvailabilityMonitor extends ApplicationServerMonitor {
	private static final int TIME_OUT = 2500;
	private static final int OK = 200;
	private static final int FOUND = 302;
	private static final String ANALYTICS_ADDRESS = "http://analytics.vendor.example/";

	@Override
	public String report() {
		try {
			URL url = new URL(ANALYTICS_ADDRESS);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			// Connecting and reading the response are bounded to 2500 ms each.
			con.setConnectTimeout(TIME_OUT);
			con.setReadTimeout(TIME_OUT);
			try {
				int responseCode = con.getResponseCode();
				if (responseCode == OK || responseCode == FOUND) {
					return reportOk();
				} else {
					return reportFailure("Response should have status code 200/302, got %d.", responseCode);
				}
			} catch (IOException e) {
				return reportFailure(e);
			} finally {
				// The connection is released on every path out of the inner try, including both
				// return statements.
				con.disconnect();
			}
		} catch (Exception e) {
			// Only errors raised before the request runs land here, such as URL construction,
			// openConnection or setRequestMethod. These are rethrown unchecked rather than
			// reported.
			throw new RuntimeException(e);
		}
	}

}
