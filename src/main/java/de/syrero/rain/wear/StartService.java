/*
 * For each start intent, stops the alarm for the intent's location through AlarmService. It then
 * spawns a LoaderThread that sends a start message for that location to the wear side and releases
 * its start id. Threads are kept by start id in a SparseArray guarded by sync. Start ids are
 * released in order, using the same scheme as LoadImageService. A partial wake lock is held when
 * the screen is off, and onDestroy releases it and interrupts threads still running.
 */
package de.syrero.rain.wear;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

import de.syrero.rain.core.util.ServiceStart;
import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.RainTagged;

import java.util.ArrayList;
import java.util.List;

public class StartService extends Service implements RainTagged {
    private Object sync = new Object();

    /**
     * Maps each start id to its thread. The thread removes its own entry when it finishes.
     */
    private SparseArray<LoaderThread> threads = new SparseArray<LoaderThread>();

    private PowerManager.WakeLock wakeLock;

    private List<ServiceStart> startIds = new ArrayList<ServiceStart>(1);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is taken only when the screen is off and is not reference counted, so one
        // release frees it.
        if (!pm.isScreenOn()) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    StartService.class.getName());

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
    }

    /**
     * @see Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Frees the wake lock first, then interrupts any thread still alive.
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (SecurityException e) {
            }
        }

        synchronized (sync) {
            int n = threads.size();

            for (int i = 0; i < n; i++) {
                Thread t = threads.valueAt(i);
                if (t != null && t.isAlive()) {
                    t.interrupt();
                }
            }
        }

        super.onDestroy();
    }

    /**
     * @see Service#onStart(Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        synchronized (sync) {
            startIds.add(new ServiceStart(startId));

            // A null intent leaves locationId null. No alarm is stopped, but a thread still runs
            // for it.
            String locationId = null;
            if (intent != null) {
                locationId = intent.getStringExtra("locationId");
                AlarmService.stop(this, locationId);
            }

            // Registration and start happen while holding sync. The thread's finally block also
            // takes sync, so it cannot remove its entry before the put.
            LoaderThread loaderThread = new LoaderThread(startId, locationId);
            threads.put(startId, loaderThread);
            loaderThread.start();
        }
    }

    /**
     * Releases the oldest start id through stopSelfResult and marks later ones, flushing marked
     * ids once they reach the front.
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

    /**
     * Background thread for one start id. It sends the location's start message to the wear side
     * and then frees that id.
     */
    public class LoaderThread extends Thread {
        public int startId;

        public String locationId;

        public LoaderThread(int startId, String locationId) {
            this.startId = startId;
            this.locationId = locationId;
        }

        @Override
        public void run() {
            try {

                WearLoader wearLoader = WearLoader.getInstance(StartService.this);
                // When no wear connection exists, the failure is only logged and the loader is
                // still released.
                try {
                    wearLoader.sendStart(locationId);
                } catch (WearLoader.NoConnectionAvailableException e) {
                    Log.w("RainAlarm", "no wear connection available", e);
                }
                wearLoader.release();
            } finally {
                synchronized (sync) {
                    threads.remove(startId);
                    stopSelfResultSafely(startId);
                }
            }
        }
    }
}
