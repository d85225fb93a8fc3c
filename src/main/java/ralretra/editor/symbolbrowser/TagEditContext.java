package ralretra.editor.symbolbrowser;

/**
 * A change to apply to the symbol list: the old signature, the new one and
 * the kind of change.
 */
public class TagEditContext {

    /**
     * Old signature, or null for an add.
     */
    final String key;

    /**
     * New signature; null when the line lost it.
     */
    final String label;

    // 1 replaces key by label, 2 removes key, 3 adds label.
    int action = 0;

    public TagEditContext(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public final class EditType {}
}
