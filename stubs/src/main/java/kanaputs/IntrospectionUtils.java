// Stand-in written for this project: it replaces the outside utility library (kanaputs),
// which no registry serves. Only the members this project calls are provided.
package kanaputs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class IntrospectionUtils {

	private IntrospectionUtils() {
	}

	/**
	 * Calls on target the first of methodNames that exists and returns its result (null for
	 * void). Null args/argTypes mean a no-argument call. For each name, in order: a public method
	 * with exactly argTypes; then the same with wrapper types swapped for primitives (setX(int)
	 * for Integer.class); then any public method of that name and parameter count whose
	 * parameters accept the args. An exception thrown by the method itself is rethrown
	 * unwrapped; NoSuchMethodException when no name matches.
	 */
	public static Object invokeMethod(Object target, String[] methodNames, Object[] args, Class<?>[] argTypes)
			throws Exception {
		if (target == null) {
			throw new IllegalArgumentException("Cannot invoke " + Arrays.toString(methodNames) + " on a null target");
		}
		Object[] a = args == null ? new Object[0] : args;
		Class<?>[] types = argTypes == null ? new Class<?>[0] : argTypes;
		Class<?> c = target.getClass();
		for (String name : methodNames) {
			Method m = findMethod(c, name, types, a);
			if (m != null) {
				try {
					if (!m.canAccess(target)) {
						m.setAccessible(true);
					}
					return m.invoke(target, a);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof Exception) {
						throw (Exception) cause;
					}
					throw e;
				}
			}
		}
		throw new NoSuchMethodException("None of " + Arrays.toString(methodNames) + " with argument types "
				+ Arrays.toString(types) + " found on " + c.getName());
	}

	private static Method findMethod(Class<?> c, String name, Class<?>[] types, Object[] args) {
		if (!Arrays.asList(types).contains(null)) {
			try {
				return c.getMethod(name, types);
			} catch (NoSuchMethodException e) {
				// try the primitive form next
			}
			Class<?>[] prims = new Class<?>[types.length];
			boolean changed = false;
			for (int i = 0; i < types.length; i++) {
				prims[i] = toPrimitive(types[i]);
				changed |= prims[i] != types[i];
			}
			if (changed) {
				try {
					return c.getMethod(name, prims);
				} catch (NoSuchMethodException e) {
					// fall back to a compatible method
				}
			}
		}
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		return null;
	}

	private static boolean accepts(Class<?>[] params, Object[] args) {
		for (int i = 0; i < params.length; i++) {
			Class<?> p = params[i];
			if (args[i] == null) {
				if (p.isPrimitive()) {
					return false;
				}
			} else if (!toWrapper(p).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static final Class<?>[][] PAIRS = {
		{ Integer.class, int.class }, { Boolean.class, boolean.class }, { Double.class, double.class },
		{ Long.class, long.class }, { Float.class, float.class }, { Short.class, short.class },
		{ Byte.class, byte.class }, { Character.class, char.class } };

	private static Class<?> toPrimitive(Class<?> c) {
		for (Class<?>[] pair : PAIRS) {
			if (pair[0] == c) {
				return pair[1];
			}
		}
		return c;
	}

	private static Class<?> toWrapper(Class<?> c) {
		for (Class<?>[] pair : PAIRS) {
			if (pair[1] == c) {
				return pair[0];
			}
		}
		return c;
	}
}
