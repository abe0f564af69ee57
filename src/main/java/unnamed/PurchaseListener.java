package unnamed;

/**
 * Receives the shop's answer: the product a user picked, or that the shop was left without a
 * choice.
 */
public interface PurchaseListener {
	void onSkuSelected(String sku);

	void cancel();
}
