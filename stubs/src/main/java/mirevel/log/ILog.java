// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.log;

public interface ILog {
	void info(String format, Object... args);
}
