/*
 * Creates the fourteen monitors at deployment and registers each in the JVM's platform MBean
 * server, where JMX clients such as the tests' Monitors helper reach them by name. The container
 * calls registerMonitors once, after it constructs the singleton. Calling it again in the same JVM
 * fails because the names are already taken.
 */
package com.welrelia.monitor.jmx;

import java.lang.management.ManagementFactory;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.welrelia.monitor.jmx.bean.ApplicationServerMonitor;
import com.welrelia.monitor.jmx.bean.GoodDataAvailabilityMonitor;
import com.welrelia.monitor.jmx.bean.IdentityAvailabilityMonitor;
import com.welrelia.monitor.jmx.bean.IdentityConfigurationMonitor;
import com.welrelia.monitor.jmx.bean.LicenseServerAvailabilityMonitor;
import com.welrelia.monitor.jmx.bean.LogDirSizeMonitor;
import com.welrelia.monitor.jmx.bean.MailServerAvailabilityMonitor;
import com.welrelia.monitor.jmx.bean.MemcachedAvailabilityMonitor;
import com.welrelia.monitor.jmx.bean.MemcachedConfigurationMonitor;
import com.welrelia.monitor.jmx.bean.NodeJSAvailabilityMonitor;
import com.welrelia.monitor.jmx.bean.OpenOfficeServerAvailabilityMonitor;
import com.welrelia.monitor.jmx.bean.SolrServerAvailabilityMonitor;
import com.welrelia.monitor.jmx.bean.TemplateDirSizeMonitor;
import com.welrelia.monitor.jmx.bean.TemporaryDirSizeMonitor;
import com.welrelia.monitor.jmx.bean.VolumeDirSizeMonitor;

/**
 * Started by the application server when the module is deployed: registers one instance of each
 * monitor in the platform MBean server as com.welrelia.monitor:name=<simple class name>.
 */
@Singleton
@Startup
public class MonitorStartup {

	@PostConstruct
	public void registerMonitors() {
		// The platform server is the one a JMX connector for this JVM exposes, so operators and
		// the tests find the monitors there.
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ApplicationServerMonitor[] monitors = { new GoodDataAvailabilityMonitor(), new IdentityAvailabilityMonitor(),
				new IdentityConfigurationMonitor(), new LicenseServerAvailabilityMonitor(), new LogDirSizeMonitor(),
				new MailServerAvailabilityMonitor(), new MemcachedAvailabilityMonitor(),
				new MemcachedConfigurationMonitor(), new NodeJSAvailabilityMonitor(),
				new OpenOfficeServerAvailabilityMonitor(), new SolrServerAvailabilityMonitor(),
				new TemplateDirSizeMonitor(), new TemporaryDirSizeMonitor(), new VolumeDirSizeMonitor() };
		try {
			for (ApplicationServerMonitor monitor : monitors) {
				// Each name comes from the simple class name, so two monitors with the same simple
				// name would collide; all fourteen here differ.
				server.registerMBean(monitor, new ObjectName("com.welrelia.monitor:name=" + monitor.getClass().getSimpleName()));
			}
		} catch (JMException e) {
			// Any JMException stops the loop, including InstanceAlreadyExistsException on a second
			// run; monitors registered before it stay registered and the error is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

}
