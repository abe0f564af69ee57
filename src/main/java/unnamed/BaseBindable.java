/*
 * Abstract Kotlin mutable property reference whose constructors only forward their arguments
 * unchanged to the matching PropertyReference constructors.
 */
package unnamed;

import kotlin.jvm.internal.PropertyReference;
import kotlin.reflect.KMutableProperty;

public abstract class BaseBindable extends PropertyReference implements KMutableProperty {
	
	/**
	 * Default constructor.
	 */
	public BaseBindable() {
	}
	
	public BaseBindable(Object configuration) {
		super(configuration);
	}
	
	public BaseBindable(Object configuration, Class type, String key, String defaultValue, int maxLength) {
		super(configuration, type, key, defaultValue, maxLength);
	}
	
}
