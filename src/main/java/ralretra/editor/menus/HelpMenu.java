/*
 * Builds the Help menu, which holds an About submenu showing the version from InternalData, a
 * Documentation submenu, and a Check for updates item that callers wire through its public field.
 * When a documentation entry is clicked, it reads a bundled PDF resource and copies it to a
 * temporary file marked for deletion when the JVM exits. It then asks the desktop to open that
 * file with the default viewer. The six entries repeat the same steps and differ only in resource
 * name, temp-file prefix and error handling.
 */
package ralretra.editor.menus;

import ralretra.InternalData;
import ralretra.editor.documentation.DocumentationViewer;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.apache.commons.io.FileUtils;

public class HelpMenu {
    public JMenu menu;
    public JMenuItem checkUpdatesItem;
    public HelpMenu(){
        menu = new JMenu();
        menu.setText("Help");

        JMenu aboutMenu = new JMenu();
        aboutMenu.setText("About");
            JMenuItem version = new JMenuItem();
            // The version is read once, when the menu is built. The version item has no listener
            // and only shows information.
            version.setText("Version: " + new InternalData().version);
            aboutMenu.add(version);
        menu.add(aboutMenu);
        
        menu.add(new DocumentationMenu());
        menu.add(new JSeparator());
        
        // Exposed so the caller can attach the update check; no listener is added here.
        checkUpdatesItem = new JMenuItem();
        checkUpdatesItem.setText("Check for updates");
        checkUpdatesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, shortcutKeyMask | KeyEvent.SHIFT_MASK));
        menu.add(checkUpdatesItem);
    }
    private static final int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    /**
     * Extends JMenu so the submenu can be passed straight to menu.add; all of its entries are
     * built in the constructor.
     */
    final class DocumentationMenu extends JMenu{

        public DocumentationMenu(){
            super();
            setText("Documentation");
            
            JMenuItem dsDoc = new JMenuItem("dScript Documentation");
            dsDoc.addActionListener((evt) -> {
                @SuppressWarnings("UnusedAssignment")
                InputStream initialStream = new DocumentationViewer().getClass().getResourceAsStream("dScript.pdf");
                try {
                    // createTempFile needs a prefix of at least three characters, and every prefix
                    // here meets that; the shortest, "378", has exactly three. A unique part is
                    // added between the prefix and the .pdf suffix.
                    File f = File.createTempFile("dscript", ".pdf");
                    // Registered before copying, so the file is removed when the JVM exits even if
                    // the copy or the open fails.
                    f.deleteOnExit();
                    FileUtils.copyInputStreamToFile(initialStream, f);
                    // Opens the file with whatever application the desktop associates with .pdf
                    // files.
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    Logger.getLogger(DocumentationViewer.class.getName()).log(Level.SEVERE, null, ex);
                    // Only this entry also shows the error in a dialog, with the message as the
                    // body and the localized message as the title; the other entries only log it.
                    JOptionPane.showMessageDialog(null, ex.getMessage(), ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
                }
            });
            add(dsDoc);

            JMenuItem ds1242 = new JMenuItem("dS1242 Documentation");
            ds1242.addActionListener((e) -> {
                @SuppressWarnings("UnusedAssignment")
                InputStream initialStream = new DocumentationViewer().getClass().getResourceAsStream("dS1242.pdf");
                try {
                    File f = File.createTempFile("1242", ".pdf");
                    f.deleteOnExit();
                    FileUtils.copyInputStreamToFile(initialStream, f);
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    Logger.getLogger(DocumentationViewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            add(ds1242);

            JMenuItem ds2824Item = new JMenuItem("dS2824 Documentation");
            ds2824Item.addActionListener((e) -> {
                @SuppressWarnings("UnusedAssignment")
                InputStream initialStream = new DocumentationViewer().getClass().getResourceAsStream("dS2824.pdf");
                try {
                    File f = File.createTempFile("2824", ".pdf");
                    f.deleteOnExit();
                    FileUtils.copyInputStreamToFile(initialStream, f);
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    Logger.getLogger(DocumentationViewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            add(ds2824Item);

            JMenuItem ds3484Item = new JMenuItem("DS3484 Documentation");
            ds3484Item.addActionListener((e) -> {
                @SuppressWarnings("UnusedAssignment")
                InputStream initialStream = new DocumentationViewer().getClass().getResourceAsStream("dS3484.pdf");
                try {
                    File f = File.createTempFile("3484", ".pdf");
                    f.deleteOnExit();
                    FileUtils.copyInputStreamToFile(initialStream, f);
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    Logger.getLogger(DocumentationViewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            add(ds3484Item);

            JMenuItem ds378Item = new JMenuItem("DS378 Documentation");
            ds378Item.addActionListener((e) -> {
                @SuppressWarnings("UnusedAssignment")
                InputStream initialStream = new DocumentationViewer().getClass().getResourceAsStream("dS378.pdf");
                try {
                    File f = File.createTempFile("378", ".pdf");
                    f.deleteOnExit();
                    FileUtils.copyInputStreamToFile(initialStream, f);
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    Logger.getLogger(DocumentationViewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            add(ds378Item);

            JMenuItem tcpItem = new JMenuItem("TCP184 Documentation");
            tcpItem.addActionListener((e) -> {
                @SuppressWarnings("UnusedAssignment")
                InputStream initialStream = new DocumentationViewer().getClass().getResourceAsStream("tcp184.pdf");
                try {
                    File f = File.createTempFile("tcp184", ".pdf");
                    f.deleteOnExit();
                    FileUtils.copyInputStreamToFile(initialStream, f);
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    Logger.getLogger(DocumentationViewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
            add(tcpItem);
        }
        
    }
}
