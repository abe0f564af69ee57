package unnamed;

/**
 * Marks the screens that can open the shop.
 */
public interface ShopHost {
}
