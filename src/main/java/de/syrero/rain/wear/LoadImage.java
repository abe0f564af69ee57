/*
 * Queues image load requests for one node and serves them from a pool of worker threads that the
 * constructor starts, with a supervisor thread that grows or shrinks the pool. load() puts a
 * LoadObject on the shared loadObjects list and wakes the workers, which take requests from the
 * front and report results through LoadHandler. stopLoading() drops a queued request, or records a
 * cancel time in notLoadingAnymore so that a worker discards a result already in progress.
 * recycle() clears the queue, interrupts every thread and always ends by passing the collected
 * start ids to StopHandler.
 */
package de.syrero.rain.wear;

import android.content.Context;

import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.CachedLoader.CachedData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadImage {

    /**
     * Static, so it counts live LoadThreads across all LoadImage objects: it rises in the
     * LoadThread constructor, falls when run() ends, and Supervisor compares it to the target
     * count.
     */
    final static AtomicInteger numberOfThreads = new AtomicInteger(0);

    Context context;

    CachedLoader loader;

    String node;

    /**
     * Guarded by its own monitor, because Supervisor appends to it while workers remove themselves
     * on exit.
     */
    ArrayList loadThreads = new ArrayList(8);

    /**
     * Pending requests. This list is also the monitor that workers wait on, and the lock used when
     * setting recycle and recycled.
     */
    ArrayList loadObjects = new ArrayList(16);

    /**
     * Maps a url to the Long time of its cancellation, for requests a worker had already taken off
     * the queue.
     */
    HashMap notLoadingAnymore = new HashMap();

    LoadHandler loadHandler = null;

    StopHandler stopHandler = null;

    private ArrayList startIds = new ArrayList(1);

    boolean recycle = false;

    /**
     * Set only in recycle()'s finally block; workers check it after each timed wait and return
     * once it is set.
     */
    boolean recycled = false;

    Thread supervisor;

    Object loaderSync = new Object();

    /**
     * Workers 0 and 1 are map-exclusive and only take an index 0 request from the queue front,
     * while 2 and 3 take any request. The supervisor is created first but started after them.
     */
    public LoadImage(Context context, String node, LoadHandler loadHandler, StopHandler stopHandler) {
        super();
        this.context = context;
        this.node = node;
        this.loadHandler = loadHandler;
        this.stopHandler = stopHandler;
        supervisor = new Supervisor(this, "LoadImage$Supervisor");

        LoadThread thread = new LoadThread(this, 0, true);
        loadThreads.add(thread);
        thread.start();

        thread = new LoadThread(this, 1, true);
        loadThreads.add(thread);
        thread.start();

        thread = new LoadThread(this, 2, false);
        loadThreads.add(thread);
        thread.start();

        thread = new LoadThread(this, 3, false);
        loadThreads.add(thread);
        thread.start();

        supervisor.setPriority(Thread.MIN_PRIORITY + 1);
        supervisor.start();
    }

    public void addStartId(int startId) {
        startIds.add(startId);
    }

    /**
     * Creates the loader under loaderSync, so workers that reach this at the same time share a
     * single instance; after the first call it is returned as is.
     */
    CachedLoader getCachedLoader() {
        synchronized (loaderSync) {
            if (loader == null) {
                loader = CachedLoader.getInstance(context);
            }
        }

        return loader;
    }

    public boolean isAlive() {
        return !recycle && !recycled;
    }

    /**
     * An index 0 request goes to the front, so it is served first and map-exclusive threads, which
     * look only at the front, can take it. Example: queue [A(index 2)] plus B(index 0) gives [B,
     * A]. notifyAll wakes every waiting worker to re-check the front.
     */
    public void load(String url, int realZoom, int index, boolean fresh, boolean hd) {
        synchronized (loadObjects) {
            if (index == 0) {
                loadObjects.add(0, new LoadObject(url, realZoom, index, fresh, hd, System.currentTimeMillis()));
            } else
                loadObjects.add(new LoadObject(url, realZoom, index, fresh, hd, System.currentTimeMillis()));
            loadObjects.notifyAll();
        }
    }

    public void recycle() {
        try {
            synchronized (loadObjects) {
                recycle = true;
            }
            synchronized (loadObjects) {
                loadObjects.clear();
            }

            // Interrupting the supervisor first keeps it from starting replacement workers while
            // the workers are being interrupted.
            supervisor.interrupt();

            synchronized (loadThreads) {
                for (LoadThread thread : (ArrayList<LoadThread>) loadThreads) {
                    thread.interrupt();
                }
            }
        } finally {
            // Runs even if an interrupt throws, so StopHandler is always told.
            synchronized (loadObjects) {
                recycled = true;
            }
            stopHandler.stop(node, startIds);
        }
    }

    /**
     * Removes only the first queued request with this url. If none is queued, a worker that
     * finishes the url discards its result only when the cancel time is later than the request's
     * queue time; a later request for the same url still reports and consumes the entry.
     */
    public void stopLoading(String url) {
        boolean found = false;

        synchronized (loadObjects) {
            for (int i = 0; i < loadObjects.size() && !found; i++) {
                LoadObject object = (LoadObject) loadObjects.get(i);
                if (object.url.equals(url)) {
                    loadObjects.remove(i);
                    found = true;
                }
            }
        }

        // Already being loaded: remember the time so the running result is dropped
        if (!found)
            synchronized (notLoadingAnymore) {
                notLoadingAnymore.put(url, System.currentTimeMillis());
            }
    }

    public interface LoadHandler {

        public void sendSuccess(String node, String url, CachedData cdata);

        public void sendFailure(String node, String url);

        public void sendOutOfMemory(String node);
    }

    public interface StopHandler {

        void stop(String node, ArrayList<Integer> startIds);
    }
}
