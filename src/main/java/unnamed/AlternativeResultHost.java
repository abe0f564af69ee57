package unnamed;

import android.content.Intent;

/**
 * An activity that passes its activity results on to the helper it was given, such as the
 * billing.
 */
public interface AlternativeResultHost {
	interface ActivityResultCallback {
		boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

	void setResult(ActivityResultCallback callback);
}
