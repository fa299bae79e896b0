package com.welrelia.monitor.jmx.bean;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the monitors: reads the server's JNDI names and system properties, and builds the
 * texts that report answers.
 */
public abstract class ApplicationServerMonitor implements ApplicationServerMonitorMBean {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Monitors that take no parameter answer as report() does.
	 */
	@Override
	public String report(String parameter) {
		return report();
	}

	protected Object lookup(String name) {
		try {
			return new InitialContext().lookup(name);
		} catch (NamingException e) {
			throw new RuntimeException(e);
		}
	}

	protected String getProperty(String name) {
		return System.getProperty(name);
	}

	/**
	 * E.g. "tenantId=1&toAddress=a@b.example" gives tenantId=1 and toAddress=a@b.example.
	 */
	protected Map<String, String> parametersAsMap(String parameter) {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : parameter.split("&")) {
			String[] keyAndValue = pair.split("=", 2);
			parameters.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : null);
		}
		return parameters;
	}

	protected String reportOk() {
		return "OK";
	}

	protected String reportFailure(String format, Object... args) {
		return "FAILURE: " + String.format(format, args);
	}

	protected String reportFailure(Exception e) {
		return "FAILURE: " + e.getClass().getName() + ": " + e.getMessage();
	}

}
