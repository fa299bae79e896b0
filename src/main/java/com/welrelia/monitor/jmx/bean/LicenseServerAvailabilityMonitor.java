/*
 * Checks that a TCP connection can be opened to the host and port read from JNDI. The socket is
 * closed at once, and any error, including a non-numeric port, is reported as a failure.
 */
package com.welrelia.monitor.jmx.bean;

import java.net.Socket;

public class LicenseServerAvailabilityMonitor extends ApplicationServerMonitor {

	@Override
	public String report() {
		String host = (String) lookup("java:global/webdesk/LSHost");
		String port = (String) lookup("java:global/webdesk/LSPort");
		try (Socket socket = new Socket(host, new Integer(port))) {
			return reportOk();
		} catch (Exception e) {
			return reportFailure(e);
		}
	}

}
