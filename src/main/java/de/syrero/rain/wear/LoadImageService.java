/*
 * Service path for wear image loading in which each start intent carries a node id and an action.
 * A start action creates a LoadImage thread for the node, or hands the start id to the live one.
 * Load and stop-loading requests are forwarded to that thread, and any other action recycles the
 * thread and drops it. The threads map and startIds are guarded by sync. Start ids are released
 * strictly in arrival order through stopSelfResultSafely, so a later finish cannot stop the
 * service while earlier starts are still in progress. The service holds a partial wake lock when
 * the screen is off and, from API 26, runs in the foreground.
 */
package de.syrero.rain.wear;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.syrero.android.core.util.NotifyUtil;
import de.syrero.rain.core.util.ServiceStart;
import de.syrero.rain.core.DrawableRes;
import de.syrero.rain.core.RainTagged;
import de.syrero.rain.core.StringRes;
import de.syrero.rain.core.util.CachedLoader;
import unnamed.LocationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Started service that keeps at most one LoadImage per wear node. Every start id is recorded
 * and released only through stopSelfResultSafely.
 */
public class LoadImageService extends Service implements RainTagged {
    /**
     * Action names shared with LoadImageJob, which maps the same actions onto WorkManager.
     */
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_LOAD_IMAGE = "loadImage";
    public static final String ACTION_STOP_IMAGE_LOADING = "stopImageLoading";

    /**
     * These keys serve both as intent extras here and as WorkManager input keys in LoadImageJob.
     */
    public static final String KEY_NODE = "node";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_IMAGE_REALZOOM = "image_realZoom";
    public static final String KEY_IMAGE_INDEX = "image_index";
    public static final String KEY_IMAGE_FRESH = "image_fresh";
    public static final String KEY_IMAGE_HD = "image_hd";
    WearLoader wearLoader;
    SharedPreferences globalPreferences;
    private Object sync = new Object();
    /**
     * Maps node id to that node's current thread. Access it only while holding sync.
     */
    private HashMap<String, LoadImage> threads = new HashMap<String, LoadImage>();

    /**
     * Stays null when the screen was on at creation or when acquiring the lock failed.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Start ids in arrival order, each marked once it has asked to be released.
     */
    private List<ServiceStart> startIds = new ArrayList<ServiceStart>(1);

    private boolean startedForeground = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wearLoader = WearLoader.getInstance(this);
        globalPreferences = LocationHelper.getPreferences(this, null);

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is taken only when the screen is off. Turning off reference counting means
        // one release frees it.
        if (!pm.isScreenOn()) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    LoadImageService.class.getName());

            try {
                wakeLock.acquire();
                wakeLock.setReferenceCounted(false);
            } catch (SecurityException e) {
                Log.w("RainAlarm", e);
                wakeLock = null;
            } catch (NullPointerException t) {
                Log.w("RainAlarm", t);
                wakeLock = null;
            }
        }

        // From API 26 the service goes foreground with notification id 1337, the same id
        // LoadImageJob uses. A failure is swallowed and leaves startedForeground false, so
        // onDestroy skips stopForeground.
        if (NotifyUtil.getSdkVersion() >= 26) {
            NotifyUtil.ensureChannel(this);

            Notification notification = new NotificationCompat.Builder(this, NotifyUtil.getChannelId(this, null, "-1"))
                    .setPriority(Notification.PRIORITY_LOW)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(DrawableRes.notification)
                    .setContentTitle(getString(StringRes.sku_wear))
                    .build();
            try {
                startForeground(1337, notification);
                startedForeground = true;
            } catch (Exception t) {
            }
        }
    }

    /**
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (startedForeground) {
            stopForeground(true);
        }

        try {
            synchronized (sync) {
                // Recycles live threads from a snapshot of the map's values, so the map itself is
                // not iterated while threads are torn down.
                for (LoadImage thread : new ArrayList<LoadImage>(threads.values())) {
                    if (thread != null && thread.isAlive()) {
                        thread.recycle();
                    }
                }
            }

            // The finally block frees the wake lock even if recycling or releasing the loader
            // throws.
            wearLoader.release();
        } finally {
            if (wakeLock != null) {
                try {
                    wakeLock.release();
                } catch (SecurityException e) {
                }
            }
        }
        super.onDestroy();
    }

    /**
     * @see Service#onStart(Intent, int)
     */
    @Override
    public void onStart(Intent intent, final int startId) {
        synchronized (sync) {
            // Each start id is recorded before anything else, so every path below can release it
            // through stopSelfResultSafely.
            startIds.add(new ServiceStart(startId));

            if (intent != null) {
                String node = intent.getStringExtra(KEY_NODE);
                // Intents without a node are released at once.
                if (node == null) {
                    stopSelfResultSafely(startId);
                    return;
                }

                LoadImage thread = threads.get(node);

                String action = intent.getAction();
                if (action.equals(ACTION_LOAD_IMAGE)) {
                    // Load and stop-loading requests for a node with no thread are logged and
                    // dropped. Their start id is released right away.
                    if (thread != null) {
                        thread.load(intent.getStringExtra(KEY_IMAGE_URL),
                                intent.getIntExtra(KEY_IMAGE_REALZOOM, -1),
                                intent.getIntExtra(KEY_IMAGE_INDEX, -1),
                                intent.getBooleanExtra(KEY_IMAGE_FRESH, false),
                                intent.getBooleanExtra(KEY_IMAGE_HD, false));
                    } else {
                        Log.w("RainAlarm", "start rain null " + intent.getStringExtra(KEY_IMAGE_URL));
                    }
                    stopSelfResultSafely(startId);
                } else if (action.equals(ACTION_STOP_IMAGE_LOADING)) {
                    if (thread != null) {
                        thread.stopLoading(intent.getStringExtra(KEY_IMAGE_URL));
                    } else {
                        Log.w("RainAlarm", "stop rain null " + intent.getStringExtra(KEY_IMAGE_URL));
                    }
                    stopSelfResultSafely(startId);
                } else {
                    boolean start = action.equals(ACTION_START);

                    // A live thread for the node takes over this start id and releases it through
                    // the stop handler when it ends.
                    if (start && thread != null && thread.isAlive()) {
                        thread.addStartId(startId);
                    } else {
                        // Any action other than start ends the node's thread and forgets it.
                        if (!start) {
                            if (thread != null && thread.isAlive()) {
                                thread.recycle();
                            }

                            stopSelfResultSafely(startId);
                            threads.remove(node);
                        } else {
                            // The stop handler is created before the thread exists, so it reads
                            // the thread from this holder afterwards. The comparison there keeps a
                            // finished thread from removing a newer thread for the same node.
                            final LoadImage[] created = new LoadImage[1];
                            thread = new LoadImage(this, node,
                                    new LoadImage.LoadHandler() {

                                        @Override
                                        public void sendSuccess(String nodeId,
                                                                  String imageUrl, CachedLoader.CachedData imageData) {
                                            try {
                                                wearLoader.sendImage(imageUrl, imageData, nodeId);
                                            } catch (WearLoader.NoConnectionAvailableException e) {
                                                Log.w("RainAlarm", "no wear connection available", e);
                                            }
                                        }

                                        @Override
                                        public void sendFailure(String nodeId,
                                                                 String imageUrl) {
                                            try {
                                                wearLoader.sendLoadFailure(nodeId, imageUrl);
                                            } catch (WearLoader.NoConnectionAvailableException e) {
                                                Log.w("RainAlarm", "no wear connection available", e);
                                            }
                                        }

                                        @Override
                                        public void sendOutOfMemory(String nodeId) {
                                            try {
                                                wearLoader.sendOutOfMemory(nodeId);
                                            } catch (WearLoader.NoConnectionAvailableException e) {
                                                Log.w("RainAlarm", "no wear connection available", e);
                                            }
                                        }

                                    }, new LoadImage.StopHandler() {

                                @Override
                                public void stop(String nodeId,
                                                       ArrayList<Integer> startIds) {
                                    // Runs when the thread finishes: it removes the node entry if
                                    // it still belongs to this thread and releases every start id
                                    // the thread collected.
                                    synchronized (sync) {
                                        if (threads.get(nodeId) == created[0]) {
                                            threads.remove(nodeId);
                                        }
                                        for (int id : startIds) {
                                            stopSelfResultSafely(id);
                                        }
                                    }
                                }

                            });
                            // The start id is attached before the thread is published in the map.
                            thread.addStartId(startId);
                            created[0] = thread;

                            threads.put(node, thread);
                        }
                    }
                }
            } else {
                // A null intent still gets its start id released.
                stopSelfResultSafely(startId);
            }
        }
    }

    /**
     * Releases a start id in order. Only the oldest id is passed to stopSelfResult, and later ids
     * are just marked. For example, with ids [5, 6, 7], releasing 6 only marks it and returns
     * false. Releasing 5 then stops 5 and flushes 6, leaving 7 at the front.
     */
    public boolean stopSelfResultSafely(int id) {
        synchronized (sync) {
            int index = startIds.indexOf(new ServiceStart(id));

            if (index == 0) {
                startIds.remove(index);
                boolean finished = false;
                try {
                    finished = stopSelfResult(id);
                } catch (NullPointerException e) {
                    Log.w("RainAlarm", "stopSelfResult null");
                }
                // Flushes the already-marked ids that are now at the front, stopping at the first
                // one still in progress.
                while (startIds.size() > 0) {
                    ServiceStart s = startIds.get(0);
                    if (s.isStop()) {
                        startIds.remove(0);
                        try {
                            stopSelfResult(s.getStartId());
                        } catch (NullPointerException e) {
                            Log.w("RainAlarm", "stopSelfResult null");
                        }
                    } else {
                        break;
                    }
                }
                return finished;
            }

            ServiceStart s = startIds.get(index);
            s.stop();
        }
        return false;
    }
}
