package unnamed;

import android.content.Context;

/**
 * Result of checking one product against the stored purchase state.
 */
public class EntitlementChecker {
	private final boolean entitled;

	private EntitlementChecker(boolean entitled) {
		this.entitled = entitled;
	}

	public static EntitlementChecker check(Context context, String sku) {
		return new EntitlementChecker(ConnectivityUtil.isUnlocked(context, sku));
	}

	public boolean isEntitled() {
		return entitled;
	}
}
