package com.calletro.ocvpnaio;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * 
 * A helper class for accessing root shell.
 * 
 */
public class RootShell {

	/**
	 * Set lazily by getShellPath().
	 */
	static String shellPath;

	/**
	 * The file of iptables command
	 */
	static String iptablesPath = "/system/bin/iptables";

	static String iptablesName = "iptables";

	/**
	 * The file of su command
	 */
	static String suPath;

	// -1 for unknown, 0 for false and 1 for true.
	static int rootState = -1;

	/**
	 * Stays null until the first getIptablesCommand() call.
	 */
	private static String iptablesCommand;

	/**
	 * Uses the same -1/0/1 convention as rootState. It stays -1 when root is missing, so the probe
	 * is repeated on each call.
	 */
	private static int natState = -1;

	/**
	 * Sentinel returned by runScript on timeout or exception. Callers compare against it, so it
	 * must not collide with a real exit value.
	 */
	private static int errorCode = -99;

	static Boolean sdkAtLeast14;

	/**
	 * Check if root permission is granted.
	 * 
	 * @return root permission is granted or not.
	 */
	public static boolean checkRoot() {

		// The first result is cached, including failure. rootState must be reset to -1 to probe
		// again.
		if (rootState != -1) {
			return rootState == 1;
		}

		// Test for various common path of "su".
		// If "su" doesn't exists, use "su" as the command.
		File suFile = new File("/system/bin/su");
		if (suFile.exists()) {
			suPath = "/system/bin/su";
		} else if (new File("/system/xbin/su").exists()) {
			suPath = "/system/xbin/su";
		} else {
			suPath = "su";
		}

		StringBuilder stdOut = new StringBuilder();
		Log.d("getRoot","start");
		// The probe runs through su. rootState is 1 while it runs, so runScript's own checkRoot()
		// call returns at once instead of probing again; the result below replaces it. The probe
		// waits at most 10 seconds.
		rootState = 1;
		int exitValue = runScript("id\n", stdOut, 10 * 1000, true);
		Log.d("getRoot","end");
		// return false when timeout occur or error occur.
		if (exitValue == errorCode) {
			rootState = 0;
			return false;
		}

		String uidMsg = stdOut.toString();
		// check if the uid of the shell is 0. ( uid=0(root) ...
		if (uidMsg.contains("uid=0")) {
			rootState = 1;
			return rootState == 1;
		}
		rootState = 0;
		return false;
	}

	/**
	 * @return true if sdk level at least 14
	 */
	public static boolean isSdkAtLeast14() {
		if (sdkAtLeast14 == null) {
			sdkAtLeast14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		}

		return sdkAtLeast14;
	}

	/**
	 * Run a shell command
	 * 
	 * @param cmd
	 *            command string.
	 * @return errorCode(-99) when error occur or timeout, or return the exit
	 *         value of the script.
	 */
	public static int runCommand(String cmd) {
		// Runs as root only below SDK 14. A timeout of 0 waits for the script without limit.
		return runScript(cmd, new StringBuilder(), 0, !isSdkAtLeast14());
	}

	/**
	 * run a serial of command
	 * 
	 * @param cmds
	 * @return errorCode(-99) when error occur or timeout, or return the exit
	 *         value of the script.
	 */
	public static int runCommands(String[] cmds) {
		StringBuilder cmd = new StringBuilder();
		for (String c : cmds) {
			// Commands are joined with spaces, not newlines, so they form one shell line. For
			// example, {"a", "b"} becomes "a b ".
			cmd.append(c).append(" ");
		}
		return runCommand(cmd.toString());
	}

	/**
	 * Run a command with timeout
	 * 
	 * @param cmd
	 *            command string.
	 * @param timeout
	 *            timeout limit.
	 * @return errorCode(-99) when error occur or timeout, or return the exit
	 *         value of the script.
	 */
	public static int runCommandWithTimeout(String cmd, long timeout) {
		return runScript(cmd, new StringBuilder(), timeout, !isSdkAtLeast14());
	}

	/**
	 * Run a bundle of commands
	 * 
	 * @param cmds
	 *            commands String to execute
	 * @param stdOutput
	 *            output of the script.
	 * @param timeout
	 *            timeout limit. Set to 0 if no limit is desired.
	 * @param runAsRoot
	 *            indicates if we should run these command as root.
	 * @return error when error occur or timeout, or return the exit value of
	 *         the script.
	 */
	public static int runScript(String cmds, StringBuilder stdOutput,
			long timeout, boolean runAsRoot) {

		ScriptRunner runner;

		if (runAsRoot) {
			// If root is requested but checkRoot() fails, the script runs in the plain shell.
			runner = new ScriptRunner(cmds, stdOutput, checkRoot());
		} else {
			runner = new ScriptRunner(cmds, stdOutput, false);
		}

		runner.start();
		try {
			if (timeout > 0) {
				runner.join(timeout);
			} else {
				runner.join();
			}

			// On timeout the process is destroyed and the thread gets up to one more second before
			// the sentinel is returned.
			if (runner.isAlive()) {
				// Process might be waiting for the process to complete.
				runner.destroy();
				runner.join(1000);
				return errorCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return errorCode;
		}
		// If the runner caught an exception before reading the exit value, exitCode is errorCode.
		return runner.exitCode;
	}

	/**
	 * Get the iptables command to use.
	 * 
	 * @return the iptables command, initialized on first use.
	 */
	public static String getIptablesCommand() {
		if (iptablesCommand == null) {
			initIptablesCommand();
		}
		return iptablesCommand;
	}

	/**
	 * @return "/system/bin/sh", or "sh" if that file does not exist.
	 */
	public static String getShellPath() {
		if (shellPath == null) {
			shellPath = "/system/bin/sh";
		}
		// The existence check runs on every call, so a cached path switches to "sh" once the file
		// is absent.
		if (!new File(shellPath).exists()) {
			shellPath = "sh";
		}
		return shellPath;
	}

	/**
	 * Init the iptablesCommand to a valid iptables path.
	 */
	private static void initIptablesCommand() {
		// Without root, the bundled binary is used without probing.
		if (!checkRoot()) {
			iptablesCommand = AioActivity.filesDirPath + iptablesName;
			return;
		}

		iptablesCommand = AioActivity.filesDirPath + iptablesName;

		Boolean foundNewVersion = false;
		Boolean foundRecentKernelVersion = false;

		StringBuilder stdOut = new StringBuilder();
		String shellScript = iptablesCommand
				+ " --version\n"
				// List the entries in the nat table.
				+ iptablesCommand + " -L -t nat -n\n" + "exit\n";
		int exitValue = runScript(shellScript, stdOut, 10000, true);

		// On timeout or error, the bundled binary stays selected.
		if (exitValue == errorCode) {
			return;
		}

		String matchStr = stdOut.toString();

		if (matchStr.contains("OUTPUT")) {
			foundRecentKernelVersion = true;
		}

		// Look for a 1.4.x version string.
		if (matchStr.contains("v1.4.")) {
			foundNewVersion = true;
		}

		// The bundled binary is kept only if its output shows both a "v1.4." version and an OUTPUT
		// chain in the nat table. Otherwise it falls back to the system file, then to the bare
		// name.
		if (!foundRecentKernelVersion || !foundNewVersion) {
			iptablesCommand = iptablesPath;
			if (!new File(iptablesCommand).exists()) {
				iptablesCommand = "iptables";
			}
		}

		return;
	}

	/**
	 * Detect if the NAT function is supported by the phone.
	 * 
	 * @return a boolean indicate if NAT is supported.
	 */
	public static boolean isNatSupported() {
		if (natState == -1) {
			initNatState();
		}
		return natState == 1;
	}

	/**
	 * Init the NAT state by adding and removing a test rule.
	 */
	private static void initNatState() {

		if (!checkRoot()) {
			return;
		}

		// Assumed supported unless the specific error text appears below. Any other failure leaves
		// it at 1.
		natState = 1;
		StringBuilder stdOut = new StringBuilder();
		String keyRule = getIptablesCommand()
				+ " -t nat -A OUTPUT -p udp --dport 54 "
				+ "-j REDIRECT --to 8154";
		int exitValue = runScript(keyRule, stdOut, 10000, true);
		String matchStr = stdOut.toString();
		// Delete the test rule again.
		String cleanRule = keyRule.replace("-A", "-D");
		runCommand(cleanRule);

		// return if timeout.
		if (exitValue == errorCode) {
			return;
		}

		if (matchStr.contains("No chain/target/match")) {
			natState = 0;
		}
		return;
	}

	static class ScriptRunner extends Thread {

		String command;
		StringBuilder output;
		boolean useRoot;
		Process process;
		public int exitCode;

		public ScriptRunner(String cmds, StringBuilder resBuilder,
                            boolean runAsRoot) {
			this.command = cmds;
			this.output = resBuilder;
			this.useRoot = runAsRoot;
		}

		@Override
		public void run() {

			try {
				Log.d("ScriptRunner","resBuilder run");
				System.out.println("resBuilder run");
				
				// Run the script.
				String shellPath;

				if (useRoot) {
					shellPath = suPath;
				} else {
					shellPath = getShellPath();
				}

				// The shell starts with no arguments. Commands are fed through stdin, followed by
				// "exit" so the shell terminates and the reads below reach end of stream.
				process = new ProcessBuilder(shellPath).start();

				PrintWriter out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(process.getOutputStream())),
						true);

				out.println(command);
				// Make sure we exit.
				out.println("exit");
				out.flush();

				// Store standard output stream.
				InputStream stdoutStream = process.getInputStream();

				BufferedReader stdoutReader = new BufferedReader(
						new InputStreamReader(stdoutStream));

				String line;

				// All of stdout is read before stderr, so output holds stdout lines first, then
				// stderr lines.
				while ((line = stdoutReader.readLine()) != null) {
					output.append(line).append('\n');
				}

				// Store standard error stream.
				InputStream stderrStream = process.getErrorStream();

				BufferedReader stderrReader = new BufferedReader(
						new InputStreamReader(stderrStream));

				while ((line = stderrReader.readLine()) != null) {
					output.append(line).append("\n");
				}
				// Clear the input, error stream, reader and writer.
				out.close();
				process.getErrorStream().close();
				process.getInputStream().close();
				process.getOutputStream().close();
				// Evaluate the exit value.
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// If waitFor was interrupted while the process still runs, exitValue throws
				// IllegalThreadStateException. That is a subclass of IllegalArgumentException and
				// is caught below.
				exitCode = process.exitValue();
			} catch (IOException e) {
				e.printStackTrace();
				exitCode = errorCode;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				exitCode = errorCode;
			}
		}

		public void destroy() {
			process.destroy();
		}
	}
}
