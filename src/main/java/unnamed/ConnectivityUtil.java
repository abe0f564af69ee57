package unnamed;

public class ConnectivityUtil {
}
