/*
 * Returns the total size of the server log directory as a readable string such as "12 MB", not as
 * an ok/failure report.
 */
package com.welrelia.monitor.jmx.bean;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class LogDirSizeMonitor extends ApplicationServerMonitor {

	@Override
	public String report() {
		String logDir = getProperty("jboss.server.log.dir");
		return FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(new File(logDir)));
	}

}
