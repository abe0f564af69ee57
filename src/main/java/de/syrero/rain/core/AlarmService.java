/*
 * Plays rain alarms inside a started service. onStart either interrupts the PlayThreads running
 * for a widget or starts one PlayThread per alarm id, kept in the shared threads map under the
 * sync lock. Each thread vibrates, posts a notification through sendNotification, and may play a
 * ringtone or speech itself before it removes itself and releases its start ids via
 * stopSelfResultSafely. While a client is bound for a widget id, that id sits in avoid and new
 * alarms for it are ignored. A partial wake lock taken in onCreate is released in onDestroy.
 */
package de.syrero.rain.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.RemoteViews;

import de.syrero.android.core.util.NotifyUtil;
import de.syrero.android.core.util.TtsUtil;
import de.syrero.rain.core.config.RainAlarmFragment;
import de.syrero.rain.core.config.Snooze;
import de.syrero.rain.core.smartwatch.SWService;
import de.syrero.rain.core.util.ServiceStart;
import de.syrero.rain.core.util.Util;
import de.syrero.rain.wear.StartService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AlarmService extends Service implements RainAConstants {
	public static final String KEY_ID = "id";
	public static final String KEY_WHEN = "when";
	public static final String KEY_SOUND_URI = "soundUri";
	public static final String KEY_SPEECH_TEXT = "speechText";
	public static final String KEY_VIBRATION = "vibration";
	public static final String KEY_VIB_FACTOR = "vibFactor";
	public static final String KEY_VIB_PATTERN = "vibPattern";
	public static final String KEY_NOTI_TITLE = "notiTitle";
	public static final String KEY_NOTI_TEXT = "notiText";
	public static final String KEY_NOTI_COLOR = "notiColor";
	public static final String KEY_NOTI_TICKER = "notiTicker";
	public static final String KEY_STOP = "stop";

	Object sync = new Object();

	/**
	 * Plays one alarm, keyed by its alarm id in threads, and releases every start id that asked
	 * for that alarm once playback ends.
	 */
	static class PlayThread extends Thread {
		final AlarmService alarmService;
		/**
		 * Start ids of every request for this alarm that arrived while it was alive; all are
		 * released in run's finally block.
		 */
		private ArrayList startIds = new ArrayList(1);
		/**
		 * Kept separately because sleep() throwing InterruptedException clears the thread's own
		 * interrupt status, which would end the wait loops' check.
		 */
		private boolean interrupted = false;
		private int widgetId;
		private Integer id;
		private long when;
		private String soundUri;
		private boolean vibrate;
		private int vibFactor;
		private int vibPattern;
		private String notiTitle;
		private String notiText;
		private String notiTicker;
		private int notiColor;
		private String speechText;
		/** The newer code's location of the alarm (null: the main one or the older code), for the snooze. */
		private String locationId;

		public PlayThread(final AlarmService alarmService, final int widgetId,
				final Integer id, final long when, final String soundUri,
				boolean vibrate, int vibFactor, int vibPattern,
				String notiTitle, String notiText, String notiTicker,
				int notiColor, String speechText, final int startId) {
			super("PlayThread_" + widgetId);

			this.alarmService = alarmService;

			startIds.add(startId);
			this.widgetId = widgetId;
			this.id = id;
			// A missing time (-1) becomes the current time.
			this.when = when == -1 ? System.currentTimeMillis() : when;
			this.soundUri = soundUri;
			this.vibrate = vibrate;
			this.vibFactor = vibFactor;
			this.vibPattern = vibPattern;
			this.notiTitle = notiTitle;
			this.notiText = notiText;
			this.notiTicker = notiTicker;
			this.notiColor = notiColor;
			this.speechText = speechText;

			Util.prepareCatcher(alarmService, this);
		}

		public void addStartId(int startId) {
			startIds.add(startId);
		}

		public int getWidgetId() {
			return widgetId;
		}

		@Override
		public void interrupt() {
			super.interrupt();

			interrupted = true;
		}

		@Override
		public boolean isInterrupted() {
			return interrupted || super.isInterrupted();
		}

		@Override
		public void run() {
			android.media.Ringtone ringtone = null;
			TtsUtil tts = null;

			try {
				// Vibrate directly only when no notification will carry the vibration, which is
				// below SDK 16, from SDK 26 (the channel's vibration replaces the notification's
				// pattern) or without a title. Skipped in silent ringer mode.
				if ((Util.getSdk() < 16 || Util.getSdk() >= 26 || notiTitle == null) && vibrate) {
					final AudioManager am = (AudioManager) alarmService
							.getSystemService(Context.AUDIO_SERVICE);

					int mode = am.getRingerMode();
					if (mode == AudioManager.RINGER_MODE_NORMAL
							|| mode == AudioManager.RINGER_MODE_VIBRATE) {
						Vibrator v = (Vibrator) alarmService
								.getSystemService(Context.VIBRATOR_SERVICE);
						Util.vibrate(v, vibFactor, vibPattern);
					}
				}

				if (notiTitle != null) {
					sendNotification(alarmService, widgetId, locationId, id, when,
							notiTitle, notiText, notiTicker, notiColor,
							vibrate, vibFactor, vibPattern,
							RainAlarmFragment.SPEECH_URI_STRING.equals(soundUri) ? null
									: soundUri);
				}

				// From SDK 16 the notification itself carries the sound, so the thread plays it
				// only below 16, when no notification is posted, or for speech, which a
				// notification cannot play.
				if (Util.getSdk() < 16 || notiTitle == null
						|| RainAlarmFragment.SPEECH_URI_STRING.equals(soundUri)) {
					if (soundUri != null) {
						long t;
						int streamType;

						// Holding syncAudio for the whole playback makes alarms of different
						// threads sound one after another instead of overlapping.
						synchronized (alarmService.syncAudio) {
							TelephonyManager tm = Util
									.getTelephonyManager(alarmService);

							// No sound while a call is ringing or active; the return still runs
							// the finally block.
							if (tm != null
									&& tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
								return;
							}

							// The audio stream comes from the widget's preferences, default 5.
							streamType = Util.getPreferences(alarmService,
									widgetId).getInt("volumeStream", 5);
							if (RainAlarmFragment.SPEECH_URI_STRING
									.equals(soundUri)) {
								if (speechText == null)
									return;

								tts = TtsUtil.getInstance();
								t = System.currentTimeMillis();
								tts.speak(alarmService, speechText,
										streamType, widgetId + "",
										alarmService.getString(R.string.language));

								// Polls every 500 ms until speech ends, TIMEOUT (60000 ms) passes
								// or the thread is interrupted, so at most about 120 polls.
								while (!tts.isSpoken()
										&& System.currentTimeMillis() - t < TIMEOUT
										&& !isInterrupted())
									sleep(500L);

								return;
							}

							Uri audioUri = Uri.parse(soundUri);
							ringtone = RingtoneManager.getRingtone(
									alarmService, audioUri);

							if (ringtone == null)
								return;

							t = System.currentTimeMillis();
							ringtone.setStreamType(streamType);
							ringtone.play();

							try {
								while (ringtone.isPlaying()
										&& System.currentTimeMillis() - t < TIMEOUT
										&& !isInterrupted())
									sleep(500L);
							} catch (IllegalStateException e) {
								// the ringtone's playback state is no longer available
							}
						}
					}
				}
			} catch (InterruptedException e) {
				interrupted = true;
			} catch (Exception e) {
				Log.w("RainAlarm", e);
			} finally {
				try {
					// Stops a ringtone cut short by the timeout or an interrupt; a ringtone that
					// finished on its own is left alone.
					if (ringtone != null && ringtone.isPlaying()) {
						try {
							ringtone.stop();
						} catch (IllegalArgumentException e) {
							// tolerate the "Receiver not registered" error of stop()
							if (!e.getMessage().startsWith(
									"Receiver not registered"))
								throw e;
						}
					}
				} catch (IllegalStateException e) {
					// nothing
				}

				if (tts != null && !tts.isSpoken())
					tts.forceStop();

				// Removing the thread before releasing its start ids lets a later request for the
				// same alarm id start a fresh thread.
				synchronized (alarmService.sync) {
					alarmService.threads.remove(id);
					for (Object iobject : startIds) {
						int i = (Integer) iobject;
						alarmService.stopSelfResultSafely(i);
					}
				}
			}
		}
	}

	private ArrayList avoid = new ArrayList(1);
	Object syncAudio = new Object();
	SparseArray threads = new SparseArray();
	private static final int TIMEOUT = 60000;
	private List startIds = new ArrayList(1);
	private PowerManager.WakeLock wakeLock;

	public AlarmService() {
	}

	/**
	 * Plays an alarm of the newer code, whose intent names the location ("locationId", null for
	 * the main location, which is -1 here) and the alarm ("alarmId").
	 */
	public static void start(final Context context, final Intent intent) {
		// A null locationId maps to -1, the main location; a non-numeric one makes parseInt throw.
		intent.putExtra("widgetId", toWidgetId(intent.getStringExtra("locationId")));
		intent.putExtra(KEY_ID, intent.getIntExtra("alarmId", -1));
		// Set explicitly because onStart treats a missing stop extra as true.
		intent.putExtra(KEY_STOP, false);
		context.startService(intent);
	}

	/**
	 * Stops the alarms that play for the location.
	 */
	public static void stop(final Context context, final String locationId) {
		// The action carries the location, so intents for different locations stay distinct.
		Intent intent = new Intent("alarm_" + locationId, null, context, AlarmService.class);
		intent.putExtra("widgetId", toWidgetId(locationId));
		intent.putExtra(KEY_STOP, true);
		context.startService(intent);
	}

	private static int toWidgetId(final String locationId) {
		return locationId == null ? -1 : Integer.parseInt(locationId);
	}

	/**
	 * Builds the alarm notification in one of three ways by SDK: below 11 or on Google TV a plain
	 * Notification, from 11 to 15 a Notification.Builder reached through reflection with a custom
	 * layout and snooze button, and from 16 a NotificationCompat with channel, snooze action,
	 * sound and vibration. Each is posted under id + 1979, so a repeat of the same alarm replaces
	 * its earlier notification, and the data is then also sent to SWService.
	 */
	public static void sendNotification(final Context context,
			final int widgetId, final String locationId, final int id, final long when,
			final String title, final String text, final String ticker,
			final int color, boolean vibrate, int vibFactor, int vibPattern,
			String soundUri) {
		NotificationManager nm = null;
		final boolean newSdk = Util.getSdk() >= 11
				&& !Util.isGoogleTV(context);
		boolean notify = true;
		Notification n = null;

		PendingIntent intent = Util.getPendingIntentNotification(context,
				widgetId);

		// Swiping the notification away sends a stop for this widget, which interrupts its playing
		// threads. The widget id in the action keeps these PendingIntents apart, since
		// FLAG_UPDATE_CURRENT with the same action and request code 0 would overwrite the extras
		// of another widget's intent.
		Intent closeIntent = new Intent("alarm_" + widgetId, null,
				context, AlarmService.class);
		closeIntent.putExtra("widgetId", widgetId);
		closeIntent.putExtra(AlarmService.KEY_STOP, true);
		PendingIntent pendingCloseIntent = PendingIntent.getService(context, 0,
				closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Opaque black turns the LED off in the first two branches; the third sets lights
		// regardless.
		boolean withLED = color != 0xff000000;

		if (!newSdk) {
			n = new Notification(R.drawable.notification, ticker, when);
			n.setLatestEventInfo(context, title, text, intent);
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			if (withLED) {
				n.ledARGB = color;
				n.ledOnMS = 1000;
				n.ledOffMS = 5000;
			}
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.deleteIntent = pendingCloseIntent;
		} else if (Util.getSdk() < 16) {
			try {
				Class clazz = Class.forName("android.app.Notification$Builder");
				Constructor constructor = clazz.getConstructor(Context.class);
				Object b = constructor.newInstance(context);
				Method method = clazz.getMethod("setSmallIcon", int.class);
				method.invoke(b, R.drawable.notification);
				method = clazz.getMethod("setAutoCancel", boolean.class);
				method.invoke(b, true);
				method = clazz.getMethod("setTicker", CharSequence.class);
				method.invoke(b, ticker);
				method = clazz.getMethod("setContentIntent",
						PendingIntent.class);
				method.invoke(b, intent);
				method = clazz.getMethod("setWhen", long.class);
				method.invoke(b, when);
				if (withLED) {
					method = clazz.getMethod("setLights", int.class,
							int.class, int.class);
					method.invoke(b, color, 1000, 5000);
				}
				method = clazz.getMethod("setDeleteIntent", PendingIntent.class);
				method.invoke(b, pendingCloseIntent);

				// Below SDK 14 the icon goes into the custom layout instead of being set as large
				// icon.
				boolean workAround = Util.getSdk() < 14;
				if (!workAround) {
					method = clazz
							.getMethod("setLargeIcon", android.graphics.Bitmap.class);
					method.invoke(
							b,
							BitmapFactory.decodeResource(context.getResources(),
									R.drawable.notification));
				}
				RemoteViews v = new RemoteViews(context.getPackageName(),
						workAround ? R.layout.notification
								: R.layout.notification_plain);
				v.setTextViewText(R.id.title, title);
				v.setLong(R.id.time, "setTime", when);
				v.setTextViewText(R.id.text, text);
				if (workAround) {
					v.setImageViewResource(R.id.icon, R.drawable.notification);
				}
				// Snooze opens the Snooze activity with both the widget id and the newer code's
				// location id.
				Intent iSnooze = new Intent("snooze_" + widgetId,
						null, context, Snooze.class);
				iSnooze.putExtra("widgetId", widgetId);
				iSnooze.putExtra("locationId", locationId);
				iSnooze.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingSnooze = PendingIntent.getActivity(
						context, 0, iSnooze,
						PendingIntent.FLAG_UPDATE_CURRENT);
				v.setOnClickPendingIntent(R.id.notification_zzz, pendingSnooze);
				method = clazz.getMethod("setContent", RemoteViews.class);
				method.invoke(b, v);
				method = clazz.getMethod("getNotification");
				n = (Notification) method.invoke(b);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else {
			// From Android 8 a notification shows only on a channel: the alarm's own, else the general one.
			NotifyUtil.ensureChannel(context);
			// Looks up the alarm's own channel from location and alarm id; if it was never
			// created, the general channel is used so the notification still shows.
			String channel = NotifyUtil.getChannelId(context, widgetId == -1 ? null : Integer.toString(widgetId), Integer.toString(id));
			if (NotificationManagerCompat.from(context).getNotificationChannel(channel) == null) {
				channel = NotifyUtil.GENERAL_CHANNEL;
			}
			NotificationCompat.Builder b = new NotificationCompat.Builder(
					context, channel);
			b.setSmallIcon(R.drawable.notification);
			b.setAutoCancel(true);
			b.setTicker(ticker);
			b.setContentIntent(intent);
			b.setContentTitle(title);
			b.setContentText(text);
			b.setWhen(when);
			b.setLights(color, 1000, 5000);
			b.setDeleteIntent(pendingCloseIntent);
			Intent iSnooze = new Intent("snooze_" + widgetId, null,
					context, Snooze.class);
			iSnooze.putExtra("widgetId", widgetId);
			iSnooze.putExtra("locationId", locationId);
			iSnooze.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingSnooze = PendingIntent.getActivity(context, 0,
					iSnooze, PendingIntent.FLAG_UPDATE_CURRENT);
			b.addAction(R.drawable.alarm_zzz, context.getText(R.string.main_snooze),
					pendingSnooze);

			Intent iStart = new Intent("start_" + widgetId, null,
					context, StartService.class);
			iStart.putExtra("locationId", widgetId == -1 ? null : Integer.toString(widgetId));
			PendingIntent pendingStart = PendingIntent.getService(context, 0,
					iStart, PendingIntent.FLAG_UPDATE_CURRENT);

			// The wearable start action is added only in the builds that both Util checks allow;
			// otherwise an empty extender is attached.
			if (Util.isPlus(context) && !Util.isAmazonBuild(context)) {
				NotificationCompat.Action startLockingAction = new NotificationCompat.Action.Builder(
						R.drawable.ic_full_media_play, context
								.getString(R.string.app_name), pendingStart)
						.build();

				b.extend(new NotificationCompat.WearableExtender()
						.addAction(startLockingAction));
			} else {
				b.extend(new NotificationCompat.WearableExtender());
			}
			// A null sound, as passed for speech alarms, leaves the notification silent.
			if (soundUri != null) {
				int streamType;
				streamType = Util.getPreferences(context, widgetId).getInt(
						"volumeStream", 5);
				b.setSound(Uri.parse(soundUri), streamType);
			}
			if (vibrate) {
				// Pattern 1 is one pulse of vibFactor times 50 ms, pattern 2 one of vibFactor
				// times 200 ms. Pattern 3 gives vibFactor pulses of 50 ms with 300 ms gaps, so
				// factor 3 yields {0, 50, 300, 50, 300, 50}. Pattern 4 does the same with 200 ms
				// pulses and 400 ms gaps. Any other value leaves the pattern null.
				long[] vibrationPattern = null;
				if (vibPattern == 1) {
					vibrationPattern = new long[] { 0, vibFactor * 50 };
				} else if (vibPattern == 2) {
					vibrationPattern = new long[] { 0, vibFactor * 200 };
				} else if (vibPattern == 3) {
					vibrationPattern = new long[vibFactor * 2];
					vibrationPattern[0] = 0;
					vibrationPattern[1] = 50;
					for (int i = 1; i < vibFactor; i++) {
						vibrationPattern[i * 2] = 300;
						vibrationPattern[i * 2 + 1] = 50;
					}
				} else if (vibPattern == 4) {
					vibrationPattern = new long[vibFactor * 2];
					vibrationPattern[0] = 0;
					vibrationPattern[1] = 200;
					for (int i = 1; i < vibFactor; i++) {
						vibrationPattern[i * 2] = 400;
						vibrationPattern[i * 2 + 1] = 200;
					}
				}
				b.setVibrate(vibrationPattern);
			}

			NotificationManagerCompat.from(context).notify(id + 1979, b.build());
			// Already posted here, so the shared nm.notify call below is skipped.
			notify = false;
		}

		if (notify) {
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(id + 1979, n);
		}

		// Any failure of the smartwatch forwarding is only logged, so the alarm itself is
		// unaffected; vibration settings are sent only when vibration is on.
		try {
			Intent i = new Intent(
					"de.syrero.rain.notification", null, context, SWService.class);
			i.putExtra("widgetId", widgetId);
			i.putExtra("when", when);
			i.putExtra(KEY_NOTI_TEXT, text);
			i.putExtra(KEY_NOTI_TITLE, title);
			if (vibrate) {
				i.putExtra(KEY_VIB_FACTOR, vibFactor);
				i.putExtra(KEY_VIB_PATTERN, vibPattern);
			}
			context.startService(i);
		} catch (Throwable e) {
			Log.w("RainAlarm", e);
		}
	}

	/**
	 * While bound, the widget id stays in avoid and onStart ignores play requests for it; no
	 * binder is returned.
	 */
	public IBinder onBind(final Intent intent) {
		synchronized (sync) {
			avoid.add(intent.getIntExtra("widgetId", -1));
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences prefs = Util.getPreferences(this, -1);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The wake lock is taken only when the screen is off and either preference allows it.
		if (!Util.isScreenOn(pm) && (prefs.getBoolean("instances", false) || prefs.getBoolean("backgroundPolicy", true))) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					getPackageName());
			try {
				wakeLock.acquire();
				// Non-counted, so the single release in onDestroy frees it whatever else happened.
				wakeLock.setReferenceCounted(false);
			} catch (SecurityException e) {
				Log.w("RainAlarm", e);
				// Without the permission the service runs with no wake lock.
				wakeLock = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		synchronized (sync) {
			Thread thread;
			int l = threads.size();

			for (int i = 0; i < l; i++) {
				// Interrupting makes each thread's finally block stop its sound and release its
				// start ids.
				thread = (Thread) threads.valueAt(i);

				if (thread != null && thread.isAlive())
					thread.interrupt();
			}
		}

		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (SecurityException e) {
				// ignored
			}
		}
	}

	@Override
	public void onRebind(final Intent intent) {
		// Re-adds the widget id to avoid, since onUnbind returned true and removed it.
		onBind(intent);
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		PlayThread thread;
		Integer id;

		synchronized (sync) {
			// Recorded before anything else so stopSelfResultSafely can find this start id in
			// arrival order.
			startIds.add(new ServiceStart(startId));

			// A null intent carries no alarm, so the start is released at once.
			if (intent == null) {
				stopSelfResultSafely(startId);
				return;
			}

			final int widgetId = intent.getIntExtra("widgetId",
					-1);
			final int di = intent.getIntExtra(KEY_ID, -1);
			id = di == -1 ? null : di;
			// A missing stop extra counts as a stop, so an incomplete intent never starts
			// playback.
			final boolean stop = intent.getBooleanExtra(KEY_STOP, true);

			// Stops, intents without an alarm id, and alarms for a bound widget only release their
			// start id; only an explicit stop interrupts the widget's threads, every one whose
			// widget id matches.
			if (stop || id == null || avoid.contains(widgetId)) {
				if (stop) {
					synchronized (sync) {
						Thread tIter;
						int l = threads.size();

						for (int i = 0; i < l; i++) {
							tIter = (Thread) threads.valueAt(i);

							if (tIter != null && tIter.isAlive()
									&& ((PlayThread) tIter).getWidgetId() == widgetId)
								tIter.interrupt();
						}
					}

				}

				stopSelfResultSafely(startId);
			} else {
				thread = (PlayThread) threads.get(id);

				// A request for an alarm already playing joins that thread's start ids instead of
				// playing it twice.
				if (thread != null && thread.isAlive()) {
					thread.addStartId(startId);
					return;
				}

				// Missing extras default to: time -1 (now), no sound, no vibration, factor and
				// pattern -1, and colour 0xff007f7f.
				thread = new PlayThread(this, widgetId, id, intent.getLongExtra(
						KEY_WHEN, -1L), intent.getStringExtra(KEY_SOUND_URI),
						intent.getBooleanExtra(KEY_VIBRATION, false),
						intent.getIntExtra(KEY_VIB_FACTOR, -1),
						intent.getIntExtra(KEY_VIB_PATTERN, -1),
						intent.getStringExtra(KEY_NOTI_TITLE),
						intent.getStringExtra(KEY_NOTI_TEXT),
						intent.getStringExtra(KEY_NOTI_TICKER),
						intent.getIntExtra(KEY_NOTI_COLOR, 0xff007f7f),
						intent.getStringExtra(KEY_SPEECH_TEXT), startId);

				// Set after construction; it is read by run when it posts the notification's
				// snooze intent.
				thread.locationId = intent.getStringExtra("locationId");
				threads.put(id, thread);

				thread.start();
			}
		}
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		synchronized (sync) {
			// Cast to Integer so the list removes the value, not the element at that index.
			avoid.remove((Integer) intent.getIntExtra("widgetId", -1));
		}

		// Returning true makes later bindings arrive through onRebind.
		return true;
	}

	/**
	 * Releases start ids strictly in arrival order. If this id is the oldest pending one, it is
	 * removed and stopSelfResult is called, followed by every directly following id already marked
	 * stopped; otherwise it is only marked stopped and waits its turn. With ids 1, 2, 3 pending,
	 * finishing 2 first only marks it; finishing 1 then stops 1 and 2, leaving 3. The result is
	 * that of this id's own stopSelfResult call, false when merely marked.
	 */
	boolean stopSelfResultSafely(final int startId) {
		synchronized (sync) {
			int index = startIds.indexOf(new ServiceStart(startId));
			boolean stopped = false;

			if (index == 0) {
				startIds.remove(index);
				try {
					stopped = stopSelfResult(startId);
				} catch (NullPointerException e) {
					Log.w("RainAlarm", "stopSelfResult null");
				}

				while (startIds.size() > 0) {
					ServiceStart s = (ServiceStart) startIds.get(0);
					if (s.isStop()) {
						startIds.remove(0);
						try {
							stopSelfResult(s.getStartId());
						} catch (NullPointerException e) {
							Log.w("RainAlarm", "stopSelfResult null");
						}
					} else
						break;
				}
			} else {
				((ServiceStart) startIds.get(index)).stop();
			}

			return stopped;
		}
	}
}
