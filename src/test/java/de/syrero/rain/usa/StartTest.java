/*
 * Checks in one test that Robolectric creates the manifest's application as
 * MapRendererOptInApplication and that its app_name string resolves to "Rain Alarm".
 */
package de.syrero.rain.usa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsWithItsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MapRendererOptInApplication);
        assertEquals("Rain Alarm", app.getString(R.string.app_name));
    }
}
