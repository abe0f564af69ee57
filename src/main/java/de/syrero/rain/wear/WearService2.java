package de.syrero.rain.wear;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;

import de.syrero.android.core.CoreConstants;
import app.shared.core.common.prefs.sync.PreferenceCallback;

public class WearService2 extends WearableListenerService {
	/**
	 * Asset keys with this prefix carry an HTTP date string, which onDataChanged parses into the
	 * Calendar passed to listeners.
	 */
	public static final String KEY_LASTMODIFIED_PREFIX = "lastModified_";

	/**
	 * Asset keys starting with this or KEY_TIMESTAMP2 are opened and closed without being read.
	 */
	public static final String KEY_TIMESTAMP = "timestamp_";

	public static final String KEY_TIMESTAMP2 = "timestamp2_";

	/**
	 * Shared by every instance of the service and locked on itself. Listeners are called while
	 * this lock is held and the list is being iterated, so a callback must not register or
	 * unregister a listener.
	 */
	public static ArrayList<LoadListener> loadHandlers = new ArrayList<LoadListener>();

	/**
	 * Maps a preference key to the callbacks waiting for its value. When a value arrives, the
	 * whole list is removed, so each registration is answered at most once.
	 */
	public static HashMap<String, List<PreferenceCallback>> callbacks = new HashMap<String, List<PreferenceCallback>>();

	public static void registerLoadHandler(LoadListener loadHandler) {
		synchronized (loadHandlers) {
			loadHandlers.add(loadHandler);
		}
	}

	/**
	 * Creates the list for a key on first use. Registering the same callback twice under one key
	 * makes it run twice.
	 */
	public static void registerPreferenceCallback(String key, PreferenceCallback callback) {
		synchronized (callbacks) {
			List<PreferenceCallback> l = callbacks.get(key);
			if (l == null) {
				l = new ArrayList<PreferenceCallback>(1);
				callbacks.put(key, l);
			}
			l.add(callback);
		}
	}

	public static void unregisterLoadHandler(LoadListener loadHandler) {
		synchronized (loadHandlers) {
			loadHandlers.remove(loadHandler);
		}
	}

	/**
	 * Removes one occurrence of the callback and drops the key once its list is empty, so the map
	 * never keeps empty lists.
	 */
	public static void unregisterPreferenceCallback(String key, PreferenceCallback callback) {
		synchronized (callbacks) {
			List<PreferenceCallback> l = callbacks.get(key);
			if (l != null) {
				l.remove(callback);
				if (l.isEmpty()) {
					callbacks.remove(key);
				}
			}
		}
	}

	/**
	 * Callbacks from onDataChanged and onMessageReceived, always made while the loadHandlers lock
	 * is held. onImageLoaded receives a stream that the listener must close.
	 */
	public interface LoadListener {
		public void onImageLoaded(String id, InputStream inputStream,
				Calendar lastModifiedCal);

		public void onLoaded(String id);

		public void onLoadFailure(String id);

		public void onLoadOutOfMemory();
	}

	/**
	 * Message paths that onMessageReceived compares against MessageEvent.getPath().
	 */
	public static final String MESSAGE_LOADED = "loaded";

	public static final String MESSAGE_LOAD_FAILURE = "loadFailure";

	public static final String MESSAGE_LOAD_OUTOFMEMORY = "loadOutOfMemory";

	public static final String MESSAGE_CONTEXTUAL_NOTIFICATION = "contextualNotification";

	public static final String MESSAGE_START = "start";

	/**
	 * Reference-counted holder. The constructor counts as the first acquire, so a new instance
	 * starts at 1 and needs one release per acquire before its bitmap is recycled.
	 */
	public static class CachedBitmap {
		public Bitmap bitmap;

		public int id;

		public AtomicInteger refCount = new AtomicInteger(0);

		public CachedBitmap(Bitmap bitmap, Calendar lastModified, int id) {
			this.bitmap = bitmap;
			this.id = id;
			acquire();
		}

		public synchronized void acquire() {
			int aquired = refCount.incrementAndGet();
			// A result of zero or below after incrementing means the count had already gone
			// negative, so acquiring is refused.
			if (aquired <= 0) {
				throw new IllegalStateException("aquired.incrementAndGet() <= 0");
			}
		}

		public synchronized void release() {
			int aquired = refCount.decrementAndGet();

			// Recycles once the count drops to zero or below, and nulls the field so a later
			// release does not recycle the bitmap again.
			if (aquired <= 0) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
	}

	public SharedPreferences global;

	public SharedPreferences.Editor globalEditor;

	/**
	 * Lock for global and globalEditor. It is held across onCreate, onDestroy's deferred clearing
	 * and the whole body of both preference message handlers.
	 */
	public Object global_sync = new Object();

	public static AtomicBoolean copyrightsSync = new AtomicBoolean(false);

	public static boolean waitForCopyrights() {
		synchronized (copyrightsSync) {
			while (!copyrightsSync.get()) {
				try {
					copyrightsSync.wait(5000);
				} catch (InterruptedException e) {
					Log.w("RainAlarm", "interrupted");
				}
			}

			return copyrightsSync.get();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		synchronized (global_sync) {
			global = WearUtils.getPreferences(this);
			globalEditor = global.edit();
		}
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		// The finally block releases this loader after every event has been handled, including
		// when an exception ends the loop.
		WearLoader2 loader = WearLoader2.getInstance(this);

		GoogleApiClient client = null;

		try {
			events: for (DataEvent event : dataEvents) {
				DataItem dataItem = event.getDataItem();

				if (event.getType() == DataEvent.TYPE_CHANGED
						&& dataItem.getUri().getPath().startsWith("/image")) {

					DataMap dataMap = DataMapItem.fromDataItem(dataItem)
							.getDataMap();

					InputStream imageStream = null;
					String id = null;
					Calendar lastModifiedCal = null;
					// The client is fetched only once per call, when the first Asset is met; if
					// getClient throws, it stays null.
					for (String key : dataMap.keySet()) {
						Object value = dataMap.get(key);
						if (value instanceof Asset) {
							Asset asset = (Asset) value;

							if (client == null) {
								try {
									client = loader.getClient();
								} catch (WearLoader2.NoConnectionAvailableException2 e) {
									Log.w("RainAlarm", e);
								}
							}

							InputStream inputStream;
							try {
								inputStream = Wearable.DataApi
										.getFdForAsset(client, asset)
										.await()
										.getInputStream();
							} catch (NullPointerException e) {
								Log.w("RainAlarm", "problem getting asset stream", e);
								if (imageStream != null) {
									try {
										imageStream.close();
									} catch (IOException e1) {
										// ignore
									}
								}
								continue events;
							}

							if (key.startsWith(KEY_LASTMODIFIED_PREFIX)) {
								byte[] bytes = WearUtils.readBytes(inputStream);

								String lastModified;
								try {
									// UTF-8 is a charset every Java platform must support, so the
									// default-charset branch is not expected to run. The same
									// pattern repeats in onMessageReceived.
									lastModified = new String(bytes, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									lastModified = new String(bytes);
								}

								Date date;
								try {
									date = WearUtils.getHttpDateFormat().parse(lastModified);
								} catch (ParseException e1) {
									// An unparsable date falls back to the current time, so
									// listeners still get a non-null Calendar in UTC.
									date = new Date();
									Log.w("RainAlarm", "error parsing lastModified " + lastModified + " - " + e1.getMessage());
								}
								lastModifiedCal = Calendar.getInstance(CoreConstants.UTC);
								lastModifiedCal.setTime(date);
							} else if (key.startsWith(KEY_TIMESTAMP)
									|| key.startsWith(KEY_TIMESTAMP2)) {
								// timestamp assets are only closed
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (IOException e1) {
										// ignore
									}
								}
							} else {
								// any other asset key carries the image
								imageStream = inputStream;
								// The map key itself becomes the image id passed to listeners. If
								// no such key is present, listeners get a null id and a null
								// stream.
								id = key;
							}
						}
					}

					synchronized (loadHandlers) {
						for (LoadListener loadHandler : loadHandlers) {
							loadHandler.onImageLoaded(id, imageStream,
									lastModifiedCal);
						}
						// With listeners present the stream is left open for them. With none, it
						// is closed here so the asset descriptor is not leaked.
						if (loadHandlers.isEmpty() && imageStream != null) {
							try {
								imageStream.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				} else if (event.getType() == DataEvent.TYPE_CHANGED
						&& dataItem.getUri().getPath().equals("/copyrights")) {

					DataMap dataMap = DataMapItem.fromDataItem(dataItem)
							.getDataMap();
					String data = dataMap.getString("copyrights");

					try {
						JSONArray json = new JSONArray(data);
						ArrayList<WearUtils.CopyrightArea> list = new ArrayList<WearUtils.CopyrightArea>(json.length() - 1);
						// Each entry is [x1, y1, x2, y2, text]. The loop stops one short of the
						// end, so an array of 4 entries yields 3 areas and its final element is
						// never read as an area.
						for (int i = 0; i < json.length() - 1; i++) {
							JSONArray array = json.getJSONArray(i);
							float x1 = (float) array.getDouble(0);
							float y1 = (float) array.getDouble(1);
							float x2 = (float) array.getDouble(2);
							float y2 = (float) array.getDouble(3);
							String copyright = array.getString(4);
							WearUtils.CopyrightArea rect = new WearUtils.CopyrightArea(x1, y1, x2, y2, copyright);
							list.add(rect);
						}
						WearUtils.setCopyrights(list);
						// The flag is set and notified under its own lock, so a thread in
						// waitForCopyrights cannot miss the wakeup between its check and its wait.
						synchronized (copyrightsSync) {
							copyrightsSync.set(true);
							copyrightsSync.notifyAll();
						}
					} catch (JSONException e) {
						Log.w("RainAlarm", "problem parsing copyrights JSON " + e.getMessage() + " - " + data);
					}
				}
			}
		} finally {
			loader.release();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The Handler binds to the calling thread's looper, so the fields are cleared on a later
		// turn of that looper rather than during onDestroy itself.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (global_sync) {
					global = null;
					globalEditor = null;
				}
			}
		}, 0);
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		String messagePath = messageEvent.getPath();

		if (messagePath.equals(MESSAGE_LOAD_FAILURE)) {
			byte[] bytes = messageEvent.getData();
			String id = null;
			try {
				id = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				id = new String(bytes);
			}

			synchronized (loadHandlers) {
				for (LoadListener loadHandler : loadHandlers) {
					loadHandler.onLoadFailure(id);
				}
			}
		} else if (messagePath.equals(MESSAGE_LOADED)) {
			byte[] bytes = messageEvent.getData();
			String id = null;
			try {
				id = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				id = new String(bytes);
			}

			synchronized (loadHandlers) {
				for (LoadListener loadHandler : loadHandlers) {
					loadHandler.onLoaded(id);
				}
			}
		} else if (messagePath.equals(MESSAGE_LOAD_OUTOFMEMORY)) {
			synchronized (loadHandlers) {
				for (LoadListener loadHandler : loadHandlers) {
					loadHandler.onLoadOutOfMemory();
				}
			}
		} else if (messagePath.equals(MESSAGE_START)) {
			// The payload, if present, is decoded as a location id. A null payload puts a null
			// "locationId" extra.
			byte[] bytes = messageEvent.getData();
			String lat = null;
			if (bytes != null) {
				try {
					lat = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					lat = new String(bytes);
				}
			}

			Intent intent = new Intent(this, Main2.class);
			// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a service
			// context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("locationId", lat);
			intent.putExtra("notification", true);
			startActivity(intent);
		} else if (messagePath.equals("getPreference_boolean")
				|| messagePath.equals("getPreference_int")
				|| messagePath.equals("getPreference_long")
				|| messagePath.equals("getPreference_float")) {
			synchronized (global_sync) {
				byte[] bytes = messageEvent.getData();
				String data = null;
				try {
					data = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					data = new String(bytes);
				}

				try {
					// The payload is [key, value]. The callbacks for the key are taken out of the
					// map before the value is read.
					JSONArray array = new JSONArray(data);
					String key = array.getString(0);

					List<PreferenceCallback> list = null;
					synchronized (callbacks) {
						list = callbacks.remove(key);
					}
					if (list == null) {
						Log.w("RainAlarm", "no callbacks available for received preferences");
						// Without waiting callbacks, the value is neither stored nor reported.
						return;
					} else {
						if (messagePath.equals("getPreference_boolean")) {
							boolean value = array.getBoolean(1);
							// The value is stored and applied before callbacks run, so a callback
							// reading the preferences sees the new value.
							globalEditor.putBoolean(key, value);
							globalEditor.apply();
							for (PreferenceCallback callback : list) {
								callback.onBooleanPreference(key, value);
							}
						} else if (messagePath.equals("getPreference_int")) {
							int value = array.getInt(1);
							globalEditor.putInt(key, value);
							globalEditor.apply();
							for (PreferenceCallback callback : list) {
								callback.onIntPreference(key, value);
							}
						} else if (messagePath.equals("getPreference_long")) {
							long value = array.getLong(1);
							globalEditor.putLong(key, value);
							globalEditor.apply();
							for (PreferenceCallback callback : list) {
								callback.onLongPreference(key, value);
							}
						} else if (messagePath.equals("getPreference_float")) {
							float value = (float) array.getDouble(1);
							globalEditor.putFloat(key, value);
							globalEditor.apply();
							for (PreferenceCallback callback : list) {
								callback.onFloatPreference(key, value);
							}
						}
					}

				} catch (JSONException e) {
					Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + data);
				}
			}
		} else if (messagePath.equals("getPreferences")) {
			synchronized (global_sync) {
				byte[] bytes = messageEvent.getData();
				String data = null;
				try {
					data = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					data = new String(bytes);
				}

				try {
					JSONArray array = new JSONArray(data);
					// The payload is flat triples of key, class name and value. For example, 6
					// elements give 2 preferences, read at indexes 0–2 and 3–5.
					int prefs = array.length() / 3;
					String[] keys = new String[prefs];
					String[] types = new String[array.length() / 3];
					Object[] values = new Object[array.length() / 3];
					for (int i = 0; i < array.length(); i += 3) {
						String key = array.getString(i);
						String type = array.getString(i + 1);
						keys[i / 3] = key;
						types[i / 3] = type;
						// A type name other than these four leaves the value null, and the second
						// loop then writes nothing for it.
						if (type.equals("java.lang.Boolean")) {
							boolean value = array.getBoolean(i + 2);
							values[i / 3] = Boolean.valueOf(value);
						} else if (type.equals("java.lang.Integer")) {
							int value = array.getInt(i + 2);
							values[i / 3] = Integer.valueOf(value);
						} else if (type.equals("java.lang.Long")) {
							long value = array.getLong(i + 2);
							values[i / 3] = Long.valueOf(value);
						} else if (type.equals("java.lang.Float")) {
							float value = (float) array.getDouble(i + 2);
							values[i / 3] = Float.valueOf(value);
						}
					}

					for (int i = 0; i < keys.length; i++) {
						List<PreferenceCallback> list = null;
						synchronized (callbacks) {
							list = callbacks.remove(keys[i]);
						}
						// Unlike the single-value path, a key without callbacks only logs and
						// processing moves on to the next key. Its value is not stored.
						if (list == null) {
							Log.w("RainAlarm", "no callbacks available for received preferences");
						} else {
							if (types[i].equals("java.lang.Boolean")) {
								boolean value = ((Boolean) values[i])
										.booleanValue();
								globalEditor.putBoolean(keys[i], value);
								for (PreferenceCallback callback : list) {
									callback.onBooleanPreference(keys[i], value);
								}
							} else if (types[i].equals("java.lang.Integer")) {
								int value = ((Integer) values[i]).intValue();
								globalEditor.putInt(keys[i], value);
								for (PreferenceCallback callback : list) {
									callback.onIntPreference(keys[i], value);
								}
							} else if (types[i].equals("java.lang.Float")) {
								float value = ((Float) values[i]).floatValue();
								globalEditor.putFloat(keys[i], value);
								for (PreferenceCallback callback : list) {
									callback.onFloatPreference(keys[i], value);
								}
							} else if (types[i].equals("java.lang.Long")) {
								long value = ((Long) values[i]).longValue();
								globalEditor.putLong(keys[i], value);
								for (PreferenceCallback callback : list) {
									callback.onLongPreference(keys[i], value);
								}
							}
						}
					}
					// A single apply commits all the puts from the loop above at once.
					globalEditor.apply();

				} catch (JSONException e) {
					Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage() + " - " + data);
				}
			}
		} else if (messagePath.equals(LoadImageService.ACTION_LOAD_IMAGE)) {
			// The watch's tile request, [url, realZoom, index, fresh, hd] as WearLoader2.sendLoadImage puts it.
			try {
				JSONArray array = new JSONArray(new String(messageEvent.getData(), StandardCharsets.UTF_8));
				// Passes the sending node's id together with the parsed url, zoom, index and the
				// two flags to LoadImageJob.
				LoadImageJob.handleAction(this, messagePath, messageEvent.getSourceNodeId(), array.getString(0),
						array.getInt(1), array.getInt(2), array.getBoolean(3), array.getBoolean(4));
			} catch (JSONException e) {
				Log.w("RainAlarm", "problem parsing loadImage JSON " + e.getMessage());
			}
		} else if (messagePath.equals(LoadImageService.ACTION_STOP_IMAGE_LOADING)) {
			// The whole payload is passed as the string argument, with fixed -1, -1, true, true
			// for the remaining parameters.
			LoadImageJob.handleAction(this, messagePath, messageEvent.getSourceNodeId(),
					new String(messageEvent.getData(), StandardCharsets.UTF_8), -1, -1, true, true);
		} else if (messagePath.equals("loadImageStart")) {
			// Start and stop requests are dispatched with only the sending node's id and no
			// payload.
			LoadImageJob.dispatchAction(this, LoadImageService.ACTION_START, messageEvent.getSourceNodeId());
		} else if (messagePath.equals("loadImageStop")) {
			LoadImageJob.dispatchAction(this, LoadImageService.ACTION_STOP, messageEvent.getSourceNodeId());
		}
	}

	@Override
	public void onPeerConnected(Node peer) {
	}

	@Override
	public void onPeerDisconnected(Node peer) {
	}

	/**
	 * Calls the superclass, then walks the intent's extras, appending each key, its value's class
	 * name and the value to a local builder.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		intent.getAction();
		StringBuilder bundlessb = new StringBuilder();

		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				bundlessb.append(key).append(" ")
						.append(extras.get(key).getClass().getName()).append(" ")
						.append(extras.get(key));
			}
		}
	}
}
