/*
 * Loads a named colour theme from a JSON resource into a ThemeData and lists the theme names on
 * offer. loadTheme reads <name>.json beside this class, decodes each colour string with
 * Color.decode and records the XML resource name that ThemeData.openXmlStream later opens.
 */
package ralretra.themes;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class ThemeReader {
    
    private ThemeReader(){
        
    }
    
    public static ThemeData loadTheme(String name) throws IOException, ParseException {
        // A missing resource gives a null stream, so the reader below throws and that exception
        // reaches the caller.
        try (InputStream is = ThemeReader.class.getResourceAsStream(name + ".json")) {
            ThemeData data = new ThemeData();

            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            
            JSONParser p = new JSONParser();
            JSONObject jobj = (JSONObject) p.parse(rd);

            // Each key must hold a string such as "#1E1E1E" or "0x1E1E1E"; a missing key or bad
            // number makes decode throw.
            data.guiBackground = Color.decode((String)jobj.get("gui_bg"));
            data.guiHighlight = Color.decode((String)jobj.get("gui_hl"));
            data.guiText = Color.decode((String)jobj.get("gui_text"));
            data.editorBackground = Color.decode((String)jobj.get("editor_bg"));
            data.xmlResource = (String)jobj.get("xml");
            
            data.logError = Color.decode((String)jobj.get("log_error"));
            data.logOk = Color.decode((String)jobj.get("log_ok"));
            data.logMessage = Color.decode((String)jobj.get("log_message"));
            data.logWarn = Color.decode((String)jobj.get("log_warn"));

            return data;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
        
    }
    
    
    /**
     * Returns a fresh list on every call, so changing it affects no other caller.
     */
    public static List<String> listThemeNames(){
        List<String> themeNames = new ArrayList<>();
        
        themeNames.add("Default");
        themeNames.add("Greenscreen");
        themeNames.add("Greyscale");
        themeNames.add("Orange");
        themeNames.add("Cherry");
        themeNames.add("Nord");
        
        return themeNames;
        
    }
    
    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
