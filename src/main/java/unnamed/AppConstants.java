/*
 * Shared constants for classes that implement this interface: number formats, a random generator,
 * product id lists, a doubling rate table and intensity step lists, plus a lookup from an access
 * product id to its length in milliseconds. The formats and the Random are single static
 * instances, and DecimalFormat is not synchronized, so one format used from several threads needs
 * outside locking.
 */
package unnamed;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Random;

/**
 * Implementing classes, such as HowToNotificationFragment, get these fields and ForecastHost's
 * members without qualification.
 */
public interface AppConstants extends ForecastHost {
 	/**
	 * A number format with at most one decimal place
	 */
	static final NumberFormat oneDecimalFormat = new DecimalFormat("#0.#");
	/**
	 * A number format without decimal places
	 */
	static final NumberFormat wholeNumberFormat = new DecimalFormat("#0");
	/**
	 * A further number format with at most one decimal place
	 */
	static final NumberFormat oneDecimalFormatAlt = new DecimalFormat("#0.#");
	/**
	 * Global random instance
	 */
	static final Random random = new Random();

	/**
	 * Maps one of the four aaos_access ids to a duration: 86,400,000 ms is 24 h, 604,800,000 ms is
	 * 7 days, 2,678,400,000 ms is 31 days and 31,622,400,000 ms is 366 days. Matching is exact and
	 * case-sensitive, and calling equals on the literal lets a null id fall through.
	 */
	static long getAccessDurationMillis(String productId) {
		if ("aaos_access_1d".equals(productId)) {
			return 86_400_000L;
		}
		if ("aaos_access_1w".equals(productId)) {
			return 604_800_000L;
		}
		if ("aaos_access_1m".equals(productId)) {
			return 2_678_400_000L;
		}
		if ("aaos_access_1y".equals(productId)) {
			return 31_622_400_000L;
		}
		// -1 marks a null or unknown id, so check for it before adding the result to a timestamp.
		return -1;
	}

	/**
	 * 31 entries; after the leading 0.0, each value is twice the one before, so index 3 is four
	 * times index 1.
	 */
	static final double[] rainRateTable = {0.0, 0.012798976081913445, 0.02559795216382689, 0.05119590432765378, 0.10239180865530756, 0.20478361731061512, 0.40956723462123024, 0.8191344692424605, 1.638268938484921, 3.276537876969842, 6.553075753939684, 13.106151507879368, 26.212303015758735, 52.42460603151747, 104.84921206303494, 209.69842412606988, 419.39684825213976, 838.7936965042795, 1677.587393008559, 3355.174786017118, 6710.349572034236, 13420.699144068472, 26841.398288136945, 53682.79657627389, 107365.59315254778, 214731.18630509556, 429462.3726101911, 858924.7452203822, 1.7178494904407645E06, 3.435698980881529E06, 6.871397961763058E06};

	/**
	 * aaosAccessProducts and aaosAccessSkus hold the same four ids, and subscriptionAllSkus is
	 * subscriptionSkuList plus subscription_full.
	 */
	static final String[] aaosAccessProducts = new String[]{"aaos_access_1d", "aaos_access_1w", "aaos_access_1m", "aaos_access_1y"};
	static final String[] subscriptionProducts = new String[]{"sub_remove_ads_yearly_23", "sub_full_weekly_26", "sub_full_monthly_23", "sub_full_yearly_23"};
	static final String[] allProducts = new String[]{"remove_ads", "locations", "display", "alarms", "widget", "sub_remove_ads_yearly_23", "sub_full_weekly_26", "sub_full_monthly_23", "sub_full_yearly_23", "subscription_full", "full", "full_playpass"};
	static final String[] fullProductList = new String[]{"remove_ads", "locations", "display", "wear", "alarms", "widget", "full", "full_playpass", "aaos_access_1d", "aaos_access_1w", "aaos_access_1m", "aaos_access_1y"};
	static final String[] aaosAccessSkus = {"aaos_access_1d", "aaos_access_1w", "aaos_access_1m", "aaos_access_1y"};
	static final String[] subscriptionAllSkus = {"sub_remove_ads_yearly_23", "sub_full_weekly_26", "sub_full_monthly_23", "sub_full_yearly_23", "subscription_full"};
	static final String[] subscriptionSkuList = {"sub_remove_ads_yearly_23", "sub_full_weekly_26", "sub_full_monthly_23", "sub_full_yearly_23"};

	/**
	 * Ascending steps: 19 for rain, 21 for snow.
	 */
	static final int[] rainIntensityLevels = {5, 10, 15, 20, 25, 30, 35, 40, 50, 60, 70, 80, 90, 100, 125, 150, 175, 200, 250};
	static final int[] snowIntensityLevels = {3, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150};
}
