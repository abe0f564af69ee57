package unnamed;

/**
 * Adds nothing itself; each constructor forwards its arguments to ReferenceBase.
 */
public abstract class BaseBindable extends ReferenceBase implements Bindable {
	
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
