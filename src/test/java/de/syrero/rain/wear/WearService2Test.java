/*
 * Feeds WearService2 hand-built MessageEvents and DataEventBuffers and records what the registered
 * load listener and preference callback hear in one list. Before each test the static loader, load
 * handlers and callbacks are cleared and a new service is created, so registrations from earlier
 * tests hear nothing. Data items are built from PutDataMapRequests and wrapped in an Events buffer
 * that is allocated without running its constructor. Image items are delivered on their own thread
 * while the test keeps idling the main looper.
 */
package de.syrero.rain.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;

import app.shared.core.common.prefs.sync.PreferenceCallback;

/**
 * The watch's listener service: each message and data item from the phone and its effect; with no
 * phone connected, an image's asset cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WearService2Test {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The order of entries matters, since tests compare the whole list.
	 */
	List<String> heard = new ArrayList<String>();
	WearService2 service;

	/**
	 * Each callback is recorded as a prefixed string, so assertions check both which callback
	 * fired and in what order.
	 */
	WearService2.LoadListener listener = new WearService2.LoadListener() {
		@Override
		public void onImageLoaded(String id, InputStream inputStream, Calendar lastModifiedCal) {
			heard.add("image " + id);
		}

		@Override
		public void onLoaded(String id) {
			heard.add("loaded " + id);
		}

		@Override
		public void onLoadFailure(String id) {
			heard.add("failure " + id);
		}

		@Override
		public void onLoadOutOfMemory() {
			heard.add("out of memory");
		}
	};

	/**
	 * Records key=value using Java's string form of the value, for example radiusNew=40.5 for the
	 * float.
	 */
	PreferenceCallback callback = new PreferenceCallback() {
		@Override
		public void onBooleanPreference(String key, boolean value) {
			heard.add(key + "=" + value);
		}

		@Override
		public void onIntPreference(String key, int value) {
			heard.add(key + "=" + value);
		}

		@Override
		public void onLongPreference(String key, long value) {
			heard.add(key + "=" + value);
		}

		@Override
		public void onFloatPreference(String key, float value) {
			heard.add(key + "=" + value);
		}
	};

	@Before
	public void create() {
		// Static registries outlive a test, so they are cleared before the new service is built.
		WearLoader2.instance = null;
		WearService2.loadHandlers.clear();
		WearService2.callbacks.clear();
		service = Robolectric.buildService(WearService2.class).create().get();
		// Registered after creation, so the listener hears only the test's own events.
		WearService2.registerLoadHandler(listener);
	}

	/**
	 * Builds a message from the given path and text. Null data stays null for messages without a
	 * payload, and the sender is always "phone".
	 */
	static MessageEvent message(final String path, final String data) {
		return new MessageEvent() {
			@Override
			public int getRequestId() {
				return 0;
			}

			@Override
			public String getPath() {
				return path;
			}

			@Override
			public byte[] getData() {
				return data == null ? null : data.getBytes(StandardCharsets.UTF_8);
			}

			@Override
			public String getSourceNodeId() {
				return "phone";
			}
		};
	}

	/** The data item of a put request as the data layer delivers it: its assets as references. */
	static DataEventBuffer changed(final PutDataRequest request) {
		// Only references go into the item: each asset's id is "digest" plus its key, for example
		// "digesttile". The bytes themselves are not carried, so reading them needs the data
		// layer.
		final Map<String, DataItemAsset> assets = new HashMap<String, DataItemAsset>();
		for (final String key : request.getAssets().keySet()) {
			assets.put(key, new DataItemAsset() {
				@Override
				public String getId() {
					return "digest" + key;
				}

				@Override
				public String getDataItemKey() {
					return key;
				}

				@Override
				public DataItemAsset freeze() {
					return this;
				}

				@Override
				public boolean isDataValid() {
					return true;
				}
			});
		}
		// The URI and data come from the request; setData is ignored.
		final DataItem item = new DataItem() {
			@Override
			public Uri getUri() {
				return request.getUri();
			}

			@Override
			public byte[] getData() {
				return request.getData();
			}

			@Override
			public DataItem setData(byte[] data) {
				return this;
			}

			@Override
			public Map<String, DataItemAsset> getAssets() {
				return assets;
			}

			@Override
			public DataItem freeze() {
				return this;
			}

			@Override
			public boolean isDataValid() {
				return true;
			}
		};
		// Every event reports TYPE_CHANGED.
		final DataEvent event = new DataEvent() {
			@Override
			public DataItem getDataItem() {
				return item;
			}

			@Override
			public int getType() {
				return DataEvent.TYPE_CHANGED;
			}

			@Override
			public DataEvent freeze() {
				return this;
			}

			@Override
			public boolean isDataValid() {
				return true;
			}
		};
		// the buffer's own constructor needs the data layer's DataHolder, so only its iterator is made
		try {
			// allocateInstance skips every constructor, so the object's fields start as null, and
			// events is set before the buffer is handed out.
			Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafe.setAccessible(true);
			Object buffer = unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null),
					Events.class);
			((Events) buffer).events = Arrays.asList(event);
			return (DataEventBuffer) buffer;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Only iterator() is overridden; it serves the events list.
	 */
	static class Events extends DataEventBuffer {
		List<DataEvent> events;

		Events() {
			// Buffers made by changed() bypass this constructor.
			super(null);
		}

		@Override
		public Iterator<DataEvent> iterator() {
			return events.iterator();
		}
	}

	@Test
	public void messagesReachTheLoadListenersTheActivityAndThePreferences() {
		// The three load messages reach the listener in arrival order; the out-of-memory message
		// has no payload.
		service.onMessageReceived(message(WearService2.MESSAGE_LOAD_FAILURE, "tile1"));
		service.onMessageReceived(message(WearService2.MESSAGE_LOADED, "tile2"));
		service.onMessageReceived(message(WearService2.MESSAGE_LOAD_OUTOFMEMORY, null));
		assertEquals(Arrays.asList("failure tile1", "loaded tile2", "out of memory"), heard);

		// The payload "3" becomes Main2's locationId string extra, together with the notification
		// flag.
		service.onMessageReceived(message(WearService2.MESSAGE_START, "3"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Main2.class.getName(), started.getComponent().getClassName());
		assertEquals("3", started.getStringExtra("locationId"));
		assertTrue(started.getBooleanExtra("notification", false));

		heard.clear();
		WearService2.registerPreferenceCallback("animationRate", callback);
		WearService2.registerPreferenceCallback("mapbox", callback);
		WearService2.registerPreferenceCallback("radiusNew", callback);
		// The getPreference_int payload is [key, value].
		service.onMessageReceived(message("getPreference_int", "[\"animationRate\", 9]"));
		// a callback hears a key once
		service.onMessageReceived(message("getPreference_int", "[\"animationRate\", 3]"));
		// getPreferences takes triples of key, type name and value.
		service.onMessageReceived(message("getPreferences",
				"[\"mapbox\", \"java.lang.Boolean\", true, \"radiusNew\", \"java.lang.Float\", 40.5]"));
		assertEquals(Arrays.asList("animationRate=9", "mapbox=true", "radiusNew=40.5"), heard);
		// The stored value also stays 9, so the second getPreference_int changed neither the
		// preference nor what the callback heard.
		assertEquals(9, WearUtils.getPreferences(app).getInt("animationRate", 0));
		assertTrue(WearUtils.getPreferences(app).getBoolean("mapbox", false));
		assertEquals(40.5f, WearUtils.getPreferences(app).getFloat("radiusNew", 0), 0);
	}

	@Test
	public void copyrightDataItemSetsTheAreasAndAnImageNeedsThePhone() throws InterruptedException {
		PutDataMapRequest copyrights = PutDataMapRequest.create("/copyrights");
		// [north, west, south, east, notice] per area; the last entry is no area
		copyrights.getDataMap().putString("copyrights", "[[55, 10, 50, 15, \"Radar A\"], [20, -100, 10, -90, \"Radar B\"], 0]");
		service.onDataChanged(changed(copyrights.asPutDataRequest()));
		assertTrue(WearService2.waitForCopyrights());
		assertEquals(Arrays.asList("Radar A"), WearUtils.getCopyrightsInArea(app, 12, 53, 13, 52));

		PutDataMapRequest image = PutDataMapRequest.create("/image/tile");
		// Three bytes that are never read, because no phone can serve the asset.
		image.getDataMap().putAsset("tile", Asset.createFromBytes(new byte[] { 1, 2, 3 }));
		// as the data layer does, off the main thread, which answers the connection attempt
		Thread delivery = new Thread(() -> service.onDataChanged(changed(image.asPutDataRequest())));
		delivery.start();
		// Idles the main looper while the delivery thread lives; join(20) keeps each wait short so
		// the main thread gets its turn.
		while (delivery.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			delivery.join(20);
		}
		// no phone: the asset's stream cannot be had, nothing is handed on and the client is released
		assertEquals(new ArrayList<String>(), heard);
		boolean logged = false;
		// Any one matching log entry is enough.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RainAlarm"))
			logged |= "problem getting asset stream".equals(item.msg);
		assertTrue(logged);
		// The loader client is released after the failed read.
		assertTrue(WearLoader2.instance.isIdle());
	}

	@Test
	public void copyrightsOfABatchAreSetAfterAnImageThatCannotBeRead() throws InterruptedException {
		PutDataMapRequest image = PutDataMapRequest.create("/image/tile");
		image.getDataMap().putAsset("tile", Asset.createFromBytes(new byte[] { 1, 2, 3 }));
		PutDataMapRequest copyrights = PutDataMapRequest.create("/copyrights");
		copyrights.getDataMap().putString("copyrights", "[[55, 10, 50, 15, \"Radar C\"], 0]");
		Events batch = (Events) changed(image.asPutDataRequest());
		batch.events = Arrays.asList(batch.events.get(0), ((Events) changed(copyrights.asPutDataRequest())).events.get(0));
		// no phone: the image's asset cannot be read
		Thread delivery = new Thread(() -> service.onDataChanged(batch));
		delivery.start();
		while (delivery.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			delivery.join(20);
		}
		// Only Radar C lies over the query box, and the trailing 0 adds no area.
		assertEquals(Arrays.asList("Radar C"), WearUtils.getCopyrightsInArea(app, 12, 53, 13, 52));
	}
}
