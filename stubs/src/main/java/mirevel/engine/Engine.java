// Stand-in for the mirevel engine, which can't be had: loads an interceptor and runs one request.
package mirevel.engine;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import mirevel.annotations.Init;
import mirevel.context.Context;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;
import mirevel.interceptor.Interceptor;
import mirevel.log.ILog;
import mirevel.util.ResourceLocator;

public class Engine {
	/** Creates the interceptor, injects its @Inject fields, calls its setters, then its @Init method. */
	public static Interceptor load(String className, Map<String, String> settings) throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		Map<Class<?>, Object> injectables = Map.of(ResourceLocator.class,
				new ResourceLocator(new File(System.getProperty("user.dir"))), ILog.class, (ILog) Log::info);
		Class<?> type = Class.forName(className);
		Object interceptor = type.getDeclaredConstructor().newInstance();
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(Inject.class)) {
				field.setAccessible(true);
				field.set(interceptor, injectables.get(field.getType()));
			}
		}
		for (Map.Entry<String, String> setting : settings.entrySet()) {
			String name = setting.getKey();
			type.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class)
					.invoke(interceptor, setting.getValue());
		}
		for (Method method : type.getDeclaredMethods()) {
			if (method.isAnnotationPresent(Init.class)) {
				method.setAccessible(true);
				try {
					method.invoke(interceptor);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		return (Interceptor) interceptor;
	}

	/** Engine &lt;interceptor class&gt; &lt;CheckSign&gt; [setting=value ...], the XML on standard input. */
	public static void main(String[] args) throws Exception {
		Map<String, String> settings = new HashMap<>();
		for (int i = 2; i < args.length; i++) {
			String[] setting = args[i].split("=", 2);
			settings.put(setting[0], setting[1]);
		}
		Interceptor interceptor = load(args[0], settings);
		Etf.setChildValue("CheckSign", args[1]);
		Xml.begin(new String(System.in.readAllBytes()));
		Context.pushInstance(System.out);
		interceptor.setTarget(() -> {
			Log.info("#msg=[%s]", Msg.get("#msg"));
			return null;
		});
		interceptor.call();
	}
}
