/*
 * Fails when the JNDI cache address contains the text LOCAL_MAP anywhere, e.g. "LOCAL_MAP:11211",
 * and reports ok for any other value.
 */
package com.welrelia.monitor.jmx.bean;

public class MemcachedConfigurationMonitor extends ApplicationServerMonitor {

	@Override
	public String report() {
		String cacheServerAddress = (String) lookup("java:global/wcm/cacheServerAddress");
		if (cacheServerAddress.contains("LOCAL_MAP")) {
			return reportFailure("Memcached is configured with LOCAL_MAP");
		}
		return reportOk();
	}

}
