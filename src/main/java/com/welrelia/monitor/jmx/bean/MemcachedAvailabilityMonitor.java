/*
 * Checks a memcached server in two stages. First it asks each configured address for stats until
 * one answers. Then it writes, reads back and deletes a test key through a binary-protocol client.
 * A new client is built for each check and shut down afterwards, and any exception is logged and
 * counted as unavailable rather than thrown.
 */
package com.welrelia.monitor.jmx.bean;

import java.net.InetSocketAddress;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.command.BinaryCommandFactory;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class MemcachedAvailabilityMonitor extends ApplicationServerMonitor {

	@Override
	public String report() {
		String cacheServerAddress = (String) lookup("java:global/wcm/cacheServerAddress");
		boolean isServiceAvailable = checkMemcachedAvailability(cacheServerAddress);
		return isServiceAvailable ? reportOk() : reportFailure("Could not save/retrieve data from memcache server.");
	}

	private boolean checkMemcachedAvailability(String cacheServerAddress) {
		boolean isAvailable = false;
		try {
			MemcachedClient client = createMemcachedClient(cacheServerAddress);
			try {
				isAvailable = checkIfMemcachedIsAvailable(cacheServerAddress, client);
			} finally {
				// Shutdown runs even when the check throws, so the client built for this call is
				// not left running.
				client.shutdown();
			}
		} catch (Exception e) {
			// Errors from building the client or from set, get or delete end up here and leave
			// isAvailable false.
			logger.error("Error while checking memcached status!", e);
		}
		return isAvailable;
	}

	private boolean checkIfMemcachedIsAvailable(String cacheServerAddress, MemcachedClient client) throws Exception {
		boolean serviceAvailable = false;
		// Stats are tried per address in list order. The first address that answers stops the
		// loop, and a failing address is only logged as a warning.
		for (InetSocketAddress ad : AddrUtil.getAddresses(cacheServerAddress)) {
			try {
				client.stats(ad);
				serviceAvailable = true;
				break;
			} catch (Exception e) {
				logger.warn(e.getMessage());
			}
		}
		if (serviceAvailable) {
			// Each step runs only if the previous one succeeded; 0 is the expiry and 2000 ms is
			// the operation timeout. A get returning anything but "OK", including null, fails the
			// check.
			serviceAvailable = client.set("check", 0, "OK", 2000L);
			serviceAvailable = serviceAvailable && "OK".equals(client.get("check", 2000L));
			serviceAvailable = serviceAvailable && client.delete("check");
		}
		return serviceAvailable;
	}

	private MemcachedClient createMemcachedClient(String cacheServerAddress) throws Exception {
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(cacheServerAddress));
		builder.setCommandFactory(new BinaryCommandFactory());
		return builder.build();
	}

}
