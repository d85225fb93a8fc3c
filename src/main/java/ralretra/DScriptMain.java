/*
 * Starts the editor. The constructor queues the look-and-feel setup for the platform on the Swing
 * event thread. main then reads the debug switch, builds the editor window, optionally checks for
 * updates and queues showing the window. Both tasks go through invokeLater in that order, so the
 * theme work runs before the window becomes visible, but the window itself is constructed on the
 * main thread.
 */
package ralretra;

import ralretra.editor.EditorWindow;
import ralretra.editor.EditorWindowBase;
import ralretra.editor.Themer;
import ralretra.editor.editorpreferences.PrefsBundle;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;
import org.json.simple.parser.ParseException;

public class DScriptMain {
    private static EditorWindow window;
    public static void main(String[] args) {
        new DScriptMain();

        boolean debug = false;
        // These properties ask Java2D and Swing for antialiased text and are set before the window
        // is built.
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("swing.aatext", "true");
        
        // Only the last argument decides the debug mode.
        for (String s : args) {
            // Any argument other than debug clears the flag, so the arguments "debug x" run
            // without debug.
            switch (s) {
                case "debug" -> debug = true;
                default -> debug = false;
            }
        }
        window = new EditorWindow(debug);
        var prefs = new PrefsBundle();
        if (prefs.checkUpdates) {
            EditorWindow.checkForUpdates(false);
        }//if

        SwingUtilities.invokeLater(() -> window.setVisible(true)); 
    }//main
    
    // Applies the platform specific look and feel on the event thread.
    DScriptMain() {
        SwingUtilities.invokeLater(() -> {
            if (SystemUtils.IS_OS_WINDOWS) {
                try {  
                    new Themer().apply();
                } catch (IOException | ParseException ex) {
                    Logger.getLogger(EditorWindowBase.class.getName()).log(Level.SEVERE, null, ex);
                }
            } 
            else if (SystemUtils.IS_OS_MAC_OSX) {
                try {
                    // On macOS this property moves the menus into the system menu bar instead of
                    // the window.
                    System.setProperty("apple.laf.useScreenMenuBar", "true");
                } catch (Exception ex) {
                    //ignore failures to set the property.
                }
            } 
            else if (SystemUtils.IS_OS_LINUX) {
                try {  
                    new Themer().apply();
                } catch (IOException | ParseException ex) {
                    Logger.getLogger(EditorWindowBase.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        });//invokeLater
    }//ctor
}//class DScriptMain
