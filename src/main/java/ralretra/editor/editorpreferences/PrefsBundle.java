/*
 * Holds the editor settings as public fields, filled from the user preferences store on
 * construction and written back by save. The constructor and save both address the node named by
 * the runtime class name. Each of the thirteen fields maps to one fixed key, so the key strings in
 * the two methods must stay identical. Callers read or change the fields directly and then call
 * save to persist them.
 */
package ralretra.editor.editorpreferences;

import java.util.prefs.Preferences;

/*
    Acts as a single source and storage interface for editor preferences.
*/

public class PrefsBundle {

    public String fontName;
    public float fontSize;
    public boolean checkUpdates;
    public boolean lineNumbers;
    public boolean highlightLine;
    public boolean marginLine;
    public String caratStyle;
    public String themeName;
    public boolean blink;
    public boolean codeFold;
    public boolean saveOnCompile;
    public boolean showTools;
    public boolean lineEnds;

    public PrefsBundle() {
        // getClass() rather than a literal means a subclass reads and writes its own node. The
        // dotted name is a single child of the user root, since node paths split only on slashes.
        var node = getClass().getName();
        var prefs = Preferences.userRoot().node(node);
        fontName = prefs.get("FONT", "Default");
        // A missing key, or stored text that is not a valid float, falls back to 12.0; the
        // getBoolean calls below fall back the same way.
        fontSize = prefs.getFloat("FONT_SIZE", 12);
        checkUpdates = prefs.getBoolean("UPDATES", true);
        highlightLine = prefs.getBoolean("HIGHLIGHT_LINE", true);
        lineNumbers = prefs.getBoolean("LINE_NUMBERS", true);
        marginLine = prefs.getBoolean("MARGIN_LINE", false);
        caratStyle = prefs.get("CARAT_STYLE", "Thick vertical line");
        themeName = prefs.get("THEME_NAME", "Default");
        blink = prefs.getBoolean("BLINK", true);
        codeFold = prefs.getBoolean("CODE_FOLD", true);
        saveOnCompile = prefs.getBoolean("SAVE_ON_COMPILE", true);
        showTools = prefs.getBoolean("SHOW_TOOLS", true);
        lineEnds = prefs.getBoolean("LINE_ENDS", false);
    }

    /**
     * Preferences.put rejects null values, so fontName, caratStyle and themeName must be non-null
     * before this is called.
     */
    public final void save() {
        var prefs = Preferences.userRoot().node(getClass().getName());
        prefs.put("FONT", fontName);
        prefs.putFloat("FONT_SIZE", fontSize);
        prefs.putBoolean("UPDATES", checkUpdates);
        prefs.putBoolean("HIGHLIGHT_LINE", highlightLine);
        prefs.putBoolean("LINE_NUMBERS", lineNumbers);
        prefs.putBoolean("MARGIN_LINE", marginLine);
        prefs.put("CARAT_STYLE", caratStyle);
        prefs.put("THEME_NAME", themeName);
        prefs.putBoolean("BLINK", blink);
        prefs.putBoolean("CODE_FOLD", codeFold);
        prefs.putBoolean("SAVE_ON_COMPILE", saveOnCompile);
        prefs.putBoolean("SHOW_TOOLS", showTools);
        prefs.putBoolean("LINE_ENDS", lineEnds);
    }
}
