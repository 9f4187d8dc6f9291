// Stand-in for the mirevel engine's own class, which can't be had.
package mirevel.interceptor;

import java.util.concurrent.Callable;

public interface Interceptor extends Callable<Object> {
	void setTarget(Callable target);
}
