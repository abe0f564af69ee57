/*
 * Orders PriorityItem instances by sortKey, ascending, and defers to TileKeyInterface's comparison
 * for other kinds.
 */
package unnamed;

public class PriorityItem extends TileKeyInterface {
    public int weight;

    @Override
    public int compareTo(TileKeyInterface another) {
        if (another instanceof PriorityItem) {
            return sortKey - ((PriorityItem) another).sortKey;
        } else {
            return super.compareTo(another);
        }
    }
}
