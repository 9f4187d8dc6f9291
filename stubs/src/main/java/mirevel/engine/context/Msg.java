// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

/** The current request's message fields. */
public class Msg {
	private static final ThreadLocal<Map<String, Object>> fields = ThreadLocal.withInitial(HashMap::new);

	public static void set(String name, Object value) {
		fields.get().put(name, value);
	}

	public static Object get(String name) {
		return fields.get().get(name);
	}
}
