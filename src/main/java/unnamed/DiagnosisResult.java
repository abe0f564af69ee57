package unnamed;

import java.util.List;

/**
 * What a diagnosis task found: whether the item passed, and its entries (problems with their
 * detail text or fix action).
 */
public class DiagnosisResult {
    public boolean success;
    public List<DiagnosisEntry> entries;

    public DiagnosisResult(boolean success, List<DiagnosisEntry> entries) {
        this.success = success;
        this.entries = entries;
    }
}
