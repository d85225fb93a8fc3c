/*
 * Wraps a file's text in a plain-text syntax document and picks a syntax editing style from the
 * file's extension, which EditorTab then attaches to its editor.
 */
package ralretra.editor.tabbededitor;

import javax.swing.text.BadLocationException;

import org.apache.commons.io.FilenameUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;

public class DocumentDeails {
  RSyntaxDocument document = new RSyntaxDocument("text/plain");
  public String path;
  String syntaxStyle;
  
  public DocumentDeails(String text, String path) throws BadLocationException {
    this.path = path;
    document.insertString(0, text, null);
    
    // The extension is lowercased before matching, so "index.HTML" gives "html" and then
    // "text/html". Any extension not listed below, or none, leaves the style at "text/plain".
    String extension = FilenameUtils.getExtension(path).toLowerCase();
    
    // select the right type of file
    if (extension.equals("dsi")) {
      syntaxStyle = "text/dScript";
    } else if (extension.equals("htm") || extension.equals("html")) {
      syntaxStyle = "text/html";
    } else if (extension.equals("css")) {
      syntaxStyle = "text/css";
    } else if (extension.equals("js")) {
      syntaxStyle = "text/javascript";
    } else if (extension.equals("php")) {
      syntaxStyle = "text/php";
    } else {
      syntaxStyle = "text/plain";
    }
  }
}
