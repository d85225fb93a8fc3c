/*
 * Holds one theme's colours and the name of its XML resource, filled in by ThemeReader.loadTheme.
 */
package ralretra.themes;

import java.awt.Color;
import java.io.InputStream;

public class ThemeData {
    
    public Color guiBackground, guiHighlight, guiText, editorBackground;
    public Color logMessage, logError, logWarn, logOk;
    String xmlResource;
    
    public final InputStream openXmlStream() {
        return ThemeData.class.getResourceAsStream(xmlResource);
    }
    
}
