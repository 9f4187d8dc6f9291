// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

/** The current request's fields. */
public class Etf {
	private static final ThreadLocal<Map<String, String>> fields = ThreadLocal.withInitial(HashMap::new);

	public static void setChildValue(String name, String value) {
		fields.get().put(name, value);
	}

	public static String getChildValue(String name) {
		return fields.get().get(name);
	}
}
