// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.context;

import java.util.LinkedList;

/** The instances put on the current request's context, newest first. */
public class Context {
	private static final ThreadLocal<LinkedList<Object>> instances = ThreadLocal.withInitial(LinkedList::new);

	public static void pushInstance(Object instance) {
		instances.get().addFirst(instance);
	}

	public static <T> T peekInstance(Class<T> type) {
		for (Object o : instances.get()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}
}
