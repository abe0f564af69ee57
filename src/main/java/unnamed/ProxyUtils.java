package unnamed;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class ProxyUtils {
	
	/**
	 * Only the platform build types eng and userdebug count; user builds return false.
	 */
	public static boolean isDebugBuild() {
		final String type = Build.TYPE;
		return "eng".equals(type) || "userdebug".equals(type);
	}
	
	/**
	 * Does the collection contain {@code target}?
	 * <p class="note">
	 * In debug builds, also returns {@code true} if the collection contains
	 * {@code target} with a {@code :dev} suffix.
	 *
	 * @param collection Collection to check.
	 * @param target     Target to check.
	 * @return Whether the collection contains {@code target}.
	 */
	public static boolean containsDebugAware(
			@NonNull final Collection<String> collection, @NonNull final String target) {
		return collection.contains(target)
				|| (isDebugBuild() && collection.contains(target + ":dev"));
	}
	
	/**
	 * A {@link java.lang.reflect.InvocationHandler} that calls a target object's
	 * equivalent method when a method on the proxy is invoked.
	 */
	public static class ObjectInvocationHandler implements InvocationHandler {
		@NonNull public final Object target;
		
		public ObjectInvocationHandler(@NonNull Object target) {
			this.target = target;
		}
		
		@NonNull
		public Object getTarget() {
			return target;
		}
		
		@Override
		public Object invoke(Object proxy, final Method method, Object[] args) throws Throwable {
			// The method is looked up again through the target's class loader, so the proxy
			// interface and the target may come from different loaders.
			ClassLoader loader = target.getClass().getClassLoader();
			try {
				return resolveMethod(method, loader).invoke(target, args);
			}
			catch (InvocationTargetException e) {
				// Turn back invocation target exception for proxy client, so that
				// proxy behaves the same as the proxied object.
				throw e.getTargetException();
			}
			catch (ReflectiveOperationException e) {
				// Reflection failures are logged and yield null; for a primitive return type the
				// proxy then throws NullPointerException.
				LogHelper.warn("Reflection failed for method ", method, e);
			}
			return null;
		}
	}
	
	// Looks up the same method on the class as loaded by the given loader.
	public static Method resolveMethod(Method method, ClassLoader loader)
			throws ClassNotFoundException, NoSuchMethodException {
		// getDeclaredMethod finds only methods declared directly on that class, not inherited
		// ones.
		Class clazz = Class.forName(method.getDeclaringClass().getName(), true, loader);
		return clazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
	}
	
	/**
	 * Returns a proxy for the given handler.
	 */
	@Nullable
	public static <T> T newProxy(@NonNull Class<T> clazz, @Nullable InvocationHandler handler) {
		if (handler == null) {
			return null;
		}
		// clazz must be an interface; the proxy is defined in ProxyUtils' class loader.
		return clazz.cast(Proxy.newProxyInstance(
				ProxyUtils.class.getClassLoader(), new Class[] {clazz}, handler));
	}
	
	/**
	 * Returns an {@link java.lang.reflect.InvocationHandler} that wraps this object.
	 */
	@Nullable
	public static InvocationHandler wrapHandler(@Nullable Object target) {
		if (target == null) {
			return null;
		}
		return new ObjectInvocationHandler(target);
	}
	
	/**
	 * Returns the {@link Object} that is wrapped by the given handler.
	 */
	@Nullable
	public static Object unwrapHandler(@Nullable InvocationHandler handler) {
		if (handler == null) {
			return null;
		}
		// Throws ClassCastException for any handler not made by wrapHandler.
		return ((ObjectInvocationHandler) handler).getTarget();
	}
}
