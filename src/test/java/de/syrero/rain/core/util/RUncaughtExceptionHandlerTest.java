/*
 * Checks the crash handler that Util.prepareCatcher attaches to a thread. Each test starts a
 * thread that throws and waits for it to end. It then reads what the handler left in the
 * preferences and in the errors list of the RadarServer from Stand.radar. Whether a report is sent
 * depends on the privacyPolicy flag, which a test must commit before the crash. Without that flag
 * the report is only stored. The server is started before and stopped after each test, so no
 * errors carry over.
 */
package de.syrero.rain.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.rain.core.Stand;
import stubs.server.RadarServer;

/**
 * Crash reports: the handler that Util.prepareCatcher installs stores an uncaught exception and,
 * once the privacy policy is accepted, sends it to the crash endpoint of the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RUncaughtExceptionHandlerTest {

    RadarServer radar;
    Application app;

    @Before
    public void startServer() throws Exception {
        radar = Stand.radar();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        Stand.stop(radar);
    }

    /**
     * The handler is installed before start because the thread throws as soon as it runs. join
     * returns only after the dying thread has run its uncaught-exception handler, so the stored
     * error can be read right after.
     */
    private void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        Util.prepareCatcher(app, thread);
        thread.start();
        thread.join();
    }

    @Test
    public void uncaughtExceptionReachesTheCrashServer() throws Exception {
        Util.getPreferences(app, -1).edit().putBoolean("privacyPolicy", true).commit();

        crash("radar frame broken");

        assertNotNull(Util.getPreferences(app, -1).getString("errorUncaught", null));
        // The upload reaches the server outside the test thread, so the test polls every 50 ms for
        // up to 10 s. The exact count of 1 then also rules out a second send of the same crash.
        long end = System.currentTimeMillis() + 10000;
        while (radar.errors.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, radar.errors.size());
        assertTrue(radar.errors.get(0).contains("IllegalStateException: radar frame broken"));
    }

    @Test
    public void aCorruptDatabaseWithoutMessageStillAsksForReinstall() throws Exception {
        // The exception is built with no message, so anything the handler stores about a reinstall
        // cannot come from message text.
        Thread thread = new Thread(() -> {
            throw new SQLiteDatabaseCorruptException();
        });
        Util.prepareCatcher(app, thread);
        thread.start();
        thread.join();

        assertTrue(Util.getPreferences(app, -1).getString("clientMessage", "").contains("reinstall"));
    }

    @Test
    public void nothingIsSentBeforeThePrivacyPolicyIsAccepted() throws Exception {
        crash("kept on the device");

        assertNotNull(Util.getPreferences(app, -1).getString("errorUncaught", null));
        // A fixed one-second pause gives a wrongly started upload time to arrive before the test
        // asserts that none did.
        Thread.sleep(1000);
        assertTrue(radar.errors.isEmpty());
    }
}
