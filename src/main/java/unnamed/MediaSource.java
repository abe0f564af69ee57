package unnamed;

/** A media item that the player plays: its address and the key it is kept under. */
public interface MediaSource {

    String getSourceUrl();

    String getKey();
}
