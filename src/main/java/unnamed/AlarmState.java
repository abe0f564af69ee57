package unnamed;

public class AlarmState {
}
