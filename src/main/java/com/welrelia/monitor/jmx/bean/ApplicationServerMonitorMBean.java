package com.welrelia.monitor.jmx.bean;

/**
 * The JMX interface of every monitor: an operator calls report, with or without a parameter, and
 * reads the text that comes back.
 */
public interface ApplicationServerMonitorMBean {

	String report();

	String report(String parameter);

}
