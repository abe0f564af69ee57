/*
 * Gives each test a fresh cache and a newly initialized WorkManager. Each test then writes files
 * of a set size and age into the cache folders and triggers DeleteService, either directly through
 * enqueueDelete or through clearAll. It polls with await until the worker's effect is visible and
 * then checks which files remain.
 */
package de.syrero.rain.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import de.syrero.rain.core.Stand;

/**
 * The cyclic tile cache: DeleteService trims it to its bounds and removes what clearAll moved
 * away.
 */
@RunWith(RobolectricTestRunner.class)
public class CachedLoaderTest {
	Context context = RuntimeEnvironment.getApplication();
	CachedLoader loader;
	File rain;

	@Before
	public void setUp() throws Exception {
		// the loader and WorkManager are singletons that outlive a test's application
		Stand.freshCache();
		// Clears the WorkManager instance left by the previous test; without this, initialize
		// would throw because WorkManager is already set up.
		WorkManagerImpl.setDelegate(null);
		WorkManager.initialize(context, new Configuration.Builder().build());
		loader = CachedLoader.getInstance(context);
		rain = new File(context.getCacheDir(), "rain");
	}

	/** Waits for the enqueued DeleteService, which runs on WorkManager's threads. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Gives the worker 20 s before the assertion fails.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idles the main looper each round so anything the worker posts there runs.
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	static File file(File dir, String name, int kib, long age) throws Exception {
		File file = new File(dir, name);
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// setLength only sizes the file; kib = 64 gives 65536 bytes.
			f.setLength(kib * 1024L);
		}
		// Back-dates the file by age milliseconds.
		file.setLastModified(System.currentTimeMillis() - age);
		return file;
	}

	@Test
	public void trimKeepsTheRainCacheUnderOneMebibyteAndADay() throws Exception {
		long minute = 60000;
		// At 25 hours old this file is past the one-day bound, whatever the size bound does.
		File stale = file(rain, "3_stale.png.mdra", 1, 25 * 60 * minute);
		File[] tiles = new File[24];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = file(rain, "5_" + i + ".png.mdra", 64, (tiles.length - i) * minute);

		DeleteService.enqueueDelete(context, null);
		// Waits only for the stale file; the size trim is expected to be done by the time it
		// disappears.
		await(() -> !stale.exists());

		// 24 × 64 KiB is 1.5 MiB: the 8 oldest go, the newest stay
		for (int i = 0; i < tiles.length; i++)
			assertTrue(tiles[i].getName(), tiles[i].exists() == i >= 8);
	}

	@Test
	public void clearAllEmptiesEveryFolder() throws Exception {
		file(rain, "5_1.png.mdra", 4, 0);
		file(new File(context.getCacheDir(), "map"), "mld5_9_12.png.mdra", 4, 0);

		loader.clearAll();
		// clearAll moves folders aside with a .tmp suffix; the worker is finished once both of
		// those are gone.
		await(() -> !new File(context.getCacheDir(), "map.tmp").exists() && !new File(context.getCacheDir(), "rain.tmp").exists());

		// temp is checked as well, although nothing was written to it.
		for (String dir : new String[] { "map", "rain", "temp" })
			assertArrayEquals(dir, new String[0], new File(context.getCacheDir(), dir).list());
	}
}
