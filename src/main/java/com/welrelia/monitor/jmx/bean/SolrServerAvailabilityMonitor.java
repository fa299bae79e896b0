/*
 * Pings the Solr URL taken from a property at /admin/ping/. It returns the text of the status
 * element in the XML reply, such as OK, instead of an ok report.
 */
package com.welrelia.monitor.jmx.bean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.resteasy.client.ClientRequest;
import org.jboss.resteasy.client.ClientResponse;

public class SolrServerAvailabilityMonitor extends ApplicationServerMonitor {
	private static final Pattern pattern = Pattern.compile("<str name=\"status\">(.*?)</str>");

	@Override
	public String report() {
		String testAddress = getProperty("totvs/solrURL") + "/admin/ping/";
		ClientRequest request = new ClientRequest(testAddress);
		ClientResponse<String> response;
		try {
			response = request.get(String.class);
		} catch (Exception e) {
			return reportFailure(e);
		}
		String body = response.getEntity();
		if (body == null) {
			return reportFailure("Empty response body at %s", testAddress);
		}
		Matcher matcher = pattern.matcher(body);
		if (matcher.find()) {
			// Only the first status element is used. The lazy group stops at the first closing str
			// tag that follows.
			return matcher.group(1);
		} else {
			return reportFailure("Unexpected response from %s", testAddress);
		}
	}

}
