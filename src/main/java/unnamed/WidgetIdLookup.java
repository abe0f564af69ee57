package unnamed;

public class WidgetIdLookup {
}
