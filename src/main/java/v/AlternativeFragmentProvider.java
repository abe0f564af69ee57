package v;

/**
 * A fragment host that picks its default fragment itself.
 */
public interface AlternativeFragmentProvider {

    Class getAlternativeFragment();
}
