package com.welrelia.monitor.jmx.bean;

import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Since this monitor only checks if the port is reachable,
 * it has the same limitations of the LicenseServerAvailabilityMonitor.
 *
 */
public class NodeJSAvailabilityMonitor extends ApplicationServerMonitor {
	/**
	 * Takes the first host:port found, so any scheme or path around it is ignored. E.g.
	 * "host-a:7000" embedded in a URL yields host-a and 7000.
	 */
	private static final Pattern HOST_PORT_PATTERN = Pattern.compile("[\\w\\.\\-_]+:[\\d]+");

	@Override
	public String report() {
		String serverAddress = (String) lookup("java:global/node.realtime.url");
		Matcher matcher = HOST_PORT_PATTERN.matcher(serverAddress);
		if (matcher.find()) {
			String[] hostAndPort = matcher.group().split(":");
			// Only opens a connection; nothing is sent.
			try (Socket socket = new Socket(hostAndPort[0], new Integer(hostAndPort[1]))) {
				return reportOk();
			} catch (Exception e) {
				return reportFailure(e);
			}
		} else {
			return reportFailure("Invalid URL at standalone.xml: %s", serverAddress);
		}
	}

}
