package unnamed;

/**
 * A list row that holds something to give back when the screen pauses (the footer's ad).
 */
public interface RecyclableHolder {
    void release();
}
