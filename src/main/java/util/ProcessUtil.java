package util;

/**
 * Questions about the processes running on this machine.
 */
public class ProcessUtil {

	/**
	 * True when a process whose command name is the given name runs.
	 */
	public static boolean isRunning(String name) {
		return ProcessHandle.allProcesses()
				.map(p -> p.info().command().orElse(""))
				.anyMatch(cmd -> cmd.equals(name) || cmd.endsWith("/" + name));
	}
}
