/*
 * Walks the five-step consent flow hosted in MainFragmentActivity, accepting each premise and
 * setting the services and ads switches, then checks the preferences each step writes. An
 * analytics event logged before the opt-in leaves no tracker log; after the opt-in, an event logs
 * exactly once. Every click is followed by idling the main looper, so posted fragment work
 * finishes before the next check.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import de.syrero.android.core.widget.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The privacy and ads consent screen as MainCoreAds.openPrivacyPolicy starts it, and the analytics
 * opt-in it stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /**
     * Runs the tasks queued on the main looper, which Robolectric otherwise leaves pending in
     * paused mode.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs from a separate thread and joins it, so the event comes off the main thread and
     * logEvent has returned before the test checks the tracker log.
     */
    private static void logFromBackground(String event) throws InterruptedException {
        Bundle params = new Bundle();
        params.putString("item_id", "shopDialog");
        Thread t = new Thread(() -> Analytics.getInstance(RuntimeEnvironment.getApplication()).logEvent(event, params));
        t.start();
        t.join();
    }

    @Test
    public void consentScreenStoresEachChoiceAndAnalyticsStartsOnlyAfterTheOptIn() throws Exception {
        logFromBackground("before");
        assertTrue(ShadowLog.getLogsForTag(Tracker.LOG_TAG).isEmpty());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFragmentActivity.class)
                .putExtra("class", AdsConsentFragment.class)
                .putExtra("className", AdsConsentFragment.class.getName());
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        idle();
        AdsConsentFragment consent = (AdsConsentFragment) activity.getSupportFragmentManager().findFragmentByTag("Main");
        SharedPreferences prefs = LocationHelper.getPreferences(activity, null);
        // The flow starts at premise 0, and yesButton advances currentIndex by one for each
        // accepted premise.
        assertEquals(5, consent.premises.size());

        for (int i = 0; i < 3; i++) {
            assertEquals(i, consent.currentIndex);
            consent.yesButton.performClick();
            idle();
        }
        // Switches 1 and 2 of the fourth premise end up as the analytics opt-in and the crash
        // preference asserted below.
        PremiseFragment.ListPremise services = (PremiseFragment.ListPremise) consent.premises.get(3);
        ((PremiseFragment.SwitchOption) services.options.get(1)).toggle.setChecked(true);
        ((PremiseFragment.SwitchOption) services.options.get(2)).toggle.setChecked(false);
        consent.yesButton.performClick();
        idle();
        assertTrue(prefs.getBoolean("privacyPolicy", false));
        assertTrue(prefs.getBoolean(Analytics.PREFERENCES_OPT_IN, false));
        assertFalse(prefs.getBoolean("privacyPolicy_crash", true));
        // The activity stays open until the fifth and last premise is accepted.
        assertFalse(activity.isFinishing());

        // the consent stand-in requires no form, so the ads premise keeps the in-app switch
        PremiseFragment.ListPremise ads = (PremiseFragment.ListPremise) consent.premises.get(4);
        ((PremiseFragment.SwitchOption) ads.options.get(1)).toggle.setChecked(false);
        consent.yesButton.performClick();
        idle();
        assertTrue(prefs.getBoolean("privacyPolicyAds", false));
        assertFalse(prefs.getBoolean("privacyPolicy_ads_personalized", true));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        logFromBackground("after");
        // There is only one log: the event from before the opt-in is not replayed once analytics
        // starts.
        assertEquals(1, ShadowLog.getLogsForTag(Tracker.LOG_TAG).size());
        assertTrue(ShadowLog.getLogsForTag(Tracker.LOG_TAG).get(0).msg.contains("after"));
    }
}
