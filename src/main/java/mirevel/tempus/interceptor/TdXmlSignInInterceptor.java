/*
 * Before the wrapped target runs, run stores a fixed query-style string under "#msg", so the
 * target sees that value as its message.
 */
package mirevel.tempus.interceptor;

import java.util.concurrent.Callable;

import mirevel.annotations.Around;
import mirevel.engine.context.Msg;
import mirevel.interceptor.Interceptor;

public class TdXmlSignInInterceptor implements Interceptor {

	private Callable target;

	@Around
	public void run() throws Exception {
		Msg.set("#msg", "aaaa=t1232345234&fasfsaf=98328ifsjf&");
	}

	public Object call() throws Exception {
		run();
		target.call();
		return null;
	}

	public void setTarget(Callable target) {
		this.target = target;
	}
}
