/*
 * Carries one request from LoadImage.load to a LoadThread; its queue time is compared against
 * cancel times.
 */
package de.syrero.rain.wear;

class LoadObject {
    String url;

    int realZoom;

    int index;

    boolean hd;

    boolean fresh;

    long time;

    public LoadObject(String url, int realZoom, int index, boolean fresh, boolean hd, long time) {
        super();
        this.url = url;
        this.realZoom = realZoom;
        this.index = index;
        this.fresh = fresh;
        this.hd = hd;
        this.time = time;
    }

    /**
     * Two requests are equal when their urls match, whatever their zoom, index or flags.
     */
    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof LoadObject) {
            return url.equals(((LoadObject) object).url);
        } else
            return false;
    }
}
