package unnamed;

import de.syrero.rain.core.util.NormalizedRainResult;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rain result with the time it stands for. A push may carry one for the widgets only (stale: no
 * alarm is raised from it), and the registration proxy adds the registration status to its answer.
 */
public class AlarmResult extends NormalizedRainResult {
    private long time = -1;
    private boolean stale = false;
    private Integer status;

    public AlarmResult() {
    }

    public AlarmResult(int state, int strength, float proximity, float area, long time) {
        super(state, strength, proximity, area);
        this.time = time;
    }

    public AlarmResult(int state, int strength, float proximity, float area, long time, boolean stale) {
        this(state, strength, proximity, area, time);
        this.stale = stale;
    }

    /**
     * Parses the proxy's JSON answer; "time" and "status" may be absent.
     */
    public AlarmResult(String json) throws IOException {
        super(json);
        try {
            JSONObject o = new JSONObject(json);
            time = o.optLong("time", System.currentTimeMillis());
            status = o.has("status") ? o.getInt("status") : null;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public long getTime() {
        return time;
    }

    public boolean isStale() {
        return stale;
    }

    /**
     * The registration status the proxy gave, or null.
     */
    public Integer getStatus() {
        return status;
    }

    public String getServerMessage() {
        return getMessage();
    }
}
