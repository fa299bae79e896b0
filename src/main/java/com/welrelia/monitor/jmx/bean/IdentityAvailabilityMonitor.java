package com.welrelia.monitor.jmx.bean;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IdentityAvailabilityMonitor extends ApplicationServerMonitor {
	private static final int OK = 200;
	private static final int FOUND = 302;
	private static final int TIME_OUT = 2500;

	@Override
	public String report() {
		String testAddress = (String) lookup("java:global/totvs/idp/homePageURL");
		// The check is done over plain http.
		testAddress = testAddress.replace("https://", "http://");
		URL url;
		try {
			url = new URL(testAddress);
		} catch (MalformedURLException e) {
			return reportFailure("Invalid URL '%s' at the JNDI '%s'",
					testAddress, "java:global/totvs/idp/homePageURL");
		}
		// Connecting and reading are bounded to 2500 ms each, and an IOException from the request is
		// reported as a failure.
		try {
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(TIME_OUT);
			con.setReadTimeout(TIME_OUT);
			try {
				int responseCode = con.getResponseCode();
				// Same acceptance as the other HTTP monitors: 200, or a 302 redirect.
				if (responseCode == OK || responseCode == FOUND) {
					return reportOk();
				} else {
					return reportFailure("Response should have status code 200/302, got %d.", responseCode);
				}
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			return reportFailure(e);
		}
	}

}
