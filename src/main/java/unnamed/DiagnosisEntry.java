package unnamed;

/**
 * One line of a diagnosis result: the text shown under the item.
 */
public class DiagnosisEntry {
    public String message;

    public DiagnosisEntry(String message) {
        this.message = message;
    }
}
