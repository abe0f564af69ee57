package unnamed;

/**
 * Key of a tile in the overlay's caches and load queue: the tile position, its hash and a sort
 * key. Keys of other kinds are ordered by their hash.
 */
public class TileKeyInterface implements Comparable<TileKeyInterface> {
    public int tileX;
    public int tileY;
    public int hash;
    public int sortKey;

    @Override
    public int compareTo(TileKeyInterface another) {
        return Integer.compare(hash, another.hash);
    }
}
