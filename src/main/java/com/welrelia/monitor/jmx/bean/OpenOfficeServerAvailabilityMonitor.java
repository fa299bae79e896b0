/*
 * Detects a running soffice.bin process by running a platform-specific command and inspecting its
 * standard output. The command is chosen by the prefix of the os.name property.
 */
package com.welrelia.monitor.jmx.bean;

import com.google.common.io.CharStreams;

import java.io.InputStreamReader;

/*
 * Since this monitor only reads the processes running at the
 * machine, any other process named "soffice.bin" will also
 * make it return Ok.
 *
 */
public class OpenOfficeServerAvailabilityMonitor extends ApplicationServerMonitor {

	@Override
	public String report() {
		boolean isOpenOfficeProcessRunning = false;
		if (isWindowsEnvironment()){
			isOpenOfficeProcessRunning = isOpenOfficeRunningAtWindows();
		} else {
			isOpenOfficeProcessRunning = isOpenOfficeRunningAtLinux();
		}
		if (isOpenOfficeProcessRunning) {
			return reportOk();
		} else {
			return reportFailure("Process 'soffice' is not running in background as expected.");
		}
	}

	private boolean isOpenOfficeRunningAtLinux() {
		// grep prints the matching lines, so any non-empty output means a match. The command runs
		// through bash so that the pipe is interpreted.
		return !executeCommand("/bin/bash", "-c", "ps -e | grep soffice.bin").isEmpty();
	}

	private boolean isOpenOfficeRunningAtWindows() {
		// Output starting with INFO: is taken to mean no matching task, and any other output
		// counts as running.
		return !executeCommand("TASKLIST", "-FI", "imagename eq soffice.bin").startsWith("INFO:");
	}

	private String executeCommand(String... command) {
		try {
			Process process = new ProcessBuilder(command).start();
			try (InputStreamReader input = new InputStreamReader(process.getInputStream())) {
				// The exit code is not checked; only the standard output text decides the result.
				// Launch or read errors are rethrown unchecked.
				return CharStreams.toString(input);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private boolean isWindowsEnvironment() {
		return System.getProperty("os.name").startsWith("Windows");
	}

}
