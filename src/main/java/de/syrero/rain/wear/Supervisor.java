package de.syrero.rain.wear;

import de.syrero.rain.core.util.CachedLoader;

/**
 * Every 2 s compares the target worker count from CachedLoader with the live count, starting
 * general workers when short and interrupting surplus ones when over; it stops when interrupted.
 */
class Supervisor extends Thread {

    final LoadImage loadImage;

    private boolean interrupted = false;

    Supervisor(LoadImage loadImage, String name) {
        super(name);
        this.loadImage = loadImage;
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

        while (!isInterrupted()) {
            int max = CachedLoader.getNumberOfThreads(loadImage.context);
            int current = LoadImage.numberOfThreads.get();

            int diff = max - current;
            synchronized (loadImage.loadThreads) {
                if (diff > 0) {
                    for (int i = 0; i < diff; i++) {
                        // The list size at that moment becomes the number in the thread's name.
                        LoadThread thread = new LoadThread(loadImage, loadImage.loadThreads.size(), false);
                        loadImage.loadThreads.add(thread);
                        thread.start();
                    }
                } else if (diff < 0) {
                    int aborted = 0;
                    // Walks from the end so the newest workers go first and map-exclusive ones are
                    // skipped. Example: target 3, live 5 gives diff -2, so two general workers are
                    // interrupted. They stay counted until their run() ends.
                    for (int i = loadImage.loadThreads.size() - 1; i >= 0 && -diff > aborted; i--) {
                        LoadThread t = (LoadThread) loadImage.loadThreads.get(i);
                        if (!t.mapExclusive && t.isAlive()) {
                            aborted++;
                            if (!t.isInterrupted())
                                t.interrupt();
                        }
                    }
                }
            }

            try {
                // recycle() interrupts this sleep, which ends the loop.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
