package com.welrelia.monitor.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

/**
 * Calls the monitors as an operator does, through the MBean server, after the start class
 * registered them once.
 */
public class Monitors {
	static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

	static synchronized String report(String monitor, String... parameter) throws Exception {
		ObjectName name = new ObjectName("com.welrelia.monitor:name=" + monitor);
		if (!SERVER.isRegistered(name)) {
			new MonitorStartup().registerMonitors();
		}
		String[] signature = parameter.length == 0 ? new String[0] : new String[] { String.class.getName() };
		return (String) SERVER.invoke(name, "report", parameter, signature);
	}

	static void bind(String name, Object value) throws Exception {
		new InitialContext().rebind(name, value);
	}

}
