// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.engine.context;

/** The engine's log, written to standard error; formats take %s. */
public class Log {
	public static boolean isInfoEnabled() {
		return true;
	}

	public static void info(String format, Object... args) {
		System.err.println(String.format(format, args));
	}

	public static void error(Throwable e, String format, Object... args) {
		info(format, args);
		e.printStackTrace();
	}
}
