/*
 * Callback that receives the long id of an item being deleted.
 */
package de.syrero.rain.core.config;

public interface DeleteListener {
	void onDelete(long id);
}
