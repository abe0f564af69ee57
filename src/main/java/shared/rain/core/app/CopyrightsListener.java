package shared.rain.core.app;

/**
 * Gets the copyright notices of the map's area.
 */
public interface CopyrightsListener {

	void setCopyrights(String copyrights);
}
