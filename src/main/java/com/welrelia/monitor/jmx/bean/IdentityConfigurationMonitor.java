/*
 * Reports ok only when the JNDI string parses as true, ignoring case; any other text, such as
 * "yes" or "1", reports failure.
 */
package com.welrelia.monitor.jmx.bean;

public class IdentityConfigurationMonitor extends ApplicationServerMonitor {

	@Override
	public String report() {
		String enabled = (String) lookup("java:global/totvs/idp/enabled");
		if (Boolean.parseBoolean(enabled)) {
			return reportOk();
		} else {
			return reportFailure("JNDI value '%s' is not 'true'.", "java:global/totvs/idp/enabled");
		}
	}

}
