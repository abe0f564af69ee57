package unnamed;

public class AdsRefresher {
}
