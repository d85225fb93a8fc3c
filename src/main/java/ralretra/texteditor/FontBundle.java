package ralretra.texteditor;

import ralretra.editor.EditorWindowBase;
import ralretra.editor.editorpreferences.PrefsBundle;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FontBundle {
    public Font plain;
    public Font bold;
    public Font italic;
    /**
     * Construct plain, bold and italic variants of a given font
     * @param name the name of the font
     * @param size the size in points
     */
    public FontBundle(String name, float size) {
        // "Default" loads the bundled fonts sized from the preferences and ignores the size
        // argument. If loading fails, the error is logged and the fields stay null.
        if(name.equals("Default")){
            try { 
                loadDefaultFonts();
            } catch (FontFormatException ex) {
                Logger.getLogger(FontBundle.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(FontBundle.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // The size is truncated to whole points, so 12.7 becomes 12.
            plain = new Font(name, Font.PLAIN, (int)size);
            bold = new Font(name, Font.BOLD, (int)size);
            italic = new Font(name, Font.ITALIC, (int)size);
        }


    }
        
    /**
     * Unlike the named constructor, this one lets font loading errors reach the caller.
     */
    public FontBundle() throws FontFormatException, IOException {
        loadDefaultFonts();
    }
    
    private void loadDefaultFonts() throws FontFormatException, IOException{
        PrefsBundle prefs = new PrefsBundle();
        // The resources resolve relative to EditorWindowBase's package, so the .ttf files must sit
        // beside that class.
        // createFont leaves its stream open, so the three streams are closed here.
        try (InputStream r = EditorWindowBase.class.getResourceAsStream("UbuntuMono-R.ttf");
                InputStream ri = EditorWindowBase.class.getResourceAsStream("UbuntuMono-RI.ttf");
                InputStream b = EditorWindowBase.class.getResourceAsStream("UbuntuMono-B.ttf")) {
            plain = Font.createFont(Font.TRUETYPE_FONT, r).deriveFont(prefs.fontSize);
            italic = Font.createFont(Font.TRUETYPE_FONT, ri).deriveFont(prefs.fontSize);
            bold = Font.createFont(Font.TRUETYPE_FONT, b).deriveFont(prefs.fontSize);
        }
    }
}
