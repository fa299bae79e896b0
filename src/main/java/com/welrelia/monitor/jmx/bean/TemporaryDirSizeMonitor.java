/*
 * Returns the server temporary directory's total size as a readable string, for example "3 KB",
 * rather than an ok/failure report.
 */
package com.welrelia.monitor.jmx.bean;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class TemporaryDirSizeMonitor extends ApplicationServerMonitor {

	@Override
	public String report() {
		String temporaryDir = getProperty("jboss.server.temp.dir");
		return FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(new File(temporaryDir)));
	}

}
