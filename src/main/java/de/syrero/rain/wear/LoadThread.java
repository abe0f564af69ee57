/*
 * Worker that repeatedly takes the front request from the shared queue, fetches it through
 * CachedLoader, and reports success, failure or out-of-memory to the LoadImage's handler unless
 * the request was cancelled meanwhile. A map-exclusive worker waits until the front request has
 * index 0. The loop ends on interrupt or once the LoadImage is recycled, and on exit the thread
 * removes itself from the count and the thread list.
 */
package de.syrero.rain.wear;

import android.util.Log;

import de.syrero.rain.core.util.CachedLoader;
import de.syrero.rain.core.util.CachedLoader.CachedData;

import java.io.IOException;
import java.net.URL;

class LoadThread extends Thread {

    /**
     * Kept separately because a caught InterruptedException clears the thread's own interrupt
     * status; this flag stays set after interrupt().
     */
    private volatile boolean interrupted = false;

    final LoadImage loadImage;

    boolean mapExclusive = false;

    public LoadThread(LoadImage loadImage, int number, boolean mapExclusive) {
        super("LoadImage$LoadThread" + number);
        this.loadImage = loadImage;
        this.mapExclusive = mapExclusive;
        // Map-exclusive workers run one priority step above general ones.
        if (mapExclusive)
            this.setPriority(Thread.MIN_PRIORITY + 2);
        else
            this.setPriority(Thread.MIN_PRIORITY + 1);
        // Counted at construction rather than at start.
        LoadImage.numberOfThreads.incrementAndGet();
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

        try {
            CachedLoader loader = loadImage.getCachedLoader();

            while (!isInterrupted()) {
                LoadObject lobject;

                synchronized (loadImage.loadObjects) {
                    try {
                        // map-exclusive threads only take objects with index 0
                        while (loadImage.loadObjects.size() == 0 || (mapExclusive && ((LoadObject) loadImage.loadObjects.get(0)).index != 0)) {
                            try {
                                // The wait times out after 2 s, so recycled is rechecked even if
                                // no notify arrives.
                                loadImage.loadObjects.wait(2000L);
                            } catch (InterruptedException e) {
                                return;
                            }
                            if (loadImage.recycled)
                                return;
                        }
                        lobject = (LoadObject) loadImage.loadObjects.remove(0);
                    } finally {
                        // Runs after a request is taken as well, so the other waiters re-check the
                        // new front; a map-exclusive thread may now find an index 0 request there.
                        loadImage.loadObjects.notifyAll();
                    }
                }

                CachedData cdata = null;
                boolean failure = false;
                try {
                    cdata = loader.getData(new URL(lobject.url), lobject.realZoom, lobject.index, lobject.fresh, lobject.hd);
                    // A worker interrupted during the fetch returns without reporting anything.
                    if (isInterrupted())
                        return;
                } catch (IOException ie) {
                    failure = true;
                } catch (Exception e) {
                    // Walks the cause chain starting at the cause, not at e itself; the first
                    // OutOfMemoryError found sends one out-of-memory notice, and the failure is
                    // still reported below.
                    failure = true;
                    Throwable t = e;
                    do {
                        t = t.getCause();
                        if (t != null) {
                            if (t instanceof OutOfMemoryError) {
                                loadImage.loadHandler.sendOutOfMemory(loadImage.node);
                                break;
                            }
                        }
                    } while (t != null);
                    Log.w("RainAlarm", lobject.url, e);
                }

                // drop the result if loading was cancelled after it was queued
                boolean abort;
                synchronized (loadImage.notLoadingAnymore) {
                    // The entry is removed whatever the comparison, so one cancellation affects
                    // only the next finished load of that url. Example: queued at 1000, cancelled
                    // at 1500, so the result is dropped.
                    Long time = (Long) loadImage.notLoadingAnymore.remove(lobject.url);
                    abort = time != null && time > lobject.time;
                }

                if (!abort) {
                    if (failure) {
                        loadImage.loadHandler.sendFailure(loadImage.node, lobject.url);
                    } else {
                        loadImage.loadHandler.sendSuccess(loadImage.node, lobject.url, cdata);
                    }
                }
            }

        } finally {
            // Runs on every exit path, including return on interrupt or recycle.
            LoadImage.numberOfThreads.decrementAndGet();
            synchronized (loadImage.loadThreads) {
                loadImage.loadThreads.remove(this);
            }
        }
    }
}
