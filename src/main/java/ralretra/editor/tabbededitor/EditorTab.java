/*
 * Builds a panel that shows one text file in a DscriptTextEditor inside a scroll box, using the
 * document and syntax style from a DocumentDeails. Font, theme, line numbers, code folding, margin
 * line, end-of-line markers and current-line highlight all come from a PrefsBundle read at
 * construction.
 */
package ralretra.editor.tabbededitor;

import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.editor.texteditor.DscriptEditorScrollBox;
import ralretra.editor.texteditor.DscriptTextEditor;
import ralretra.texteditor.FontBundle;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.fife.ui.rsyntaxtextarea.Theme;
import org.json.simple.parser.ParseException;

public class EditorTab extends JPanel {
  String path;
  public DscriptTextEditor editor;
  public DscriptEditorScrollBox scrollBox;
  
  private DocumentDeails details;
  
  public EditorTab(DocumentDeails docDetails) {
    super(new BorderLayout());
    details = docDetails;
    
    path = details.path;
    setBorder(null);
    
    editor = new DscriptTextEditor(this.getWidth(), this.getHeight());
    editor.setBorder(null);
    
    editor.setDocument(details.document);
    editor.setSyntaxEditingStyle(details.syntaxStyle);
    
    scrollBox = new DscriptEditorScrollBox(editor);
    scrollBox.setBorder(BorderFactory.createEmptyBorder());
    // Only each scroll bar's thickness, 7 pixels, is bounded; its length is left open so the
    // layout sets it.
    scrollBox.getVerticalScrollBar().setPreferredSize(new Dimension(7, Integer.MAX_VALUE));
    scrollBox.getHorizontalScrollBar().setPreferredSize(new Dimension(Integer.MAX_VALUE, 7));
    // Replaces the empty border with a one-pixel black line along the top edge only.
    scrollBox.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
    add(scrollBox);
    
    PrefsBundle pb = new PrefsBundle();
    applyFont(new FontBundle(pb.fontName, pb.fontSize));
    
    scrollBox.setLineNumbersEnabled(pb.lineNumbers);
    
    if (pb.codeFold) {
      scrollBox.getGutter().setFoldIndicatorEnabled(true);
      editor.setCodeFoldingEnabled(true);
    } else {
      scrollBox.getGutter().setFoldIndicatorEnabled(false);
      editor.setCodeFoldingEnabled(false);
    }
    
    editor.setMarginLineEnabled(pb.marginLine);
    editor.setEOLMarkersVisible(pb.lineEnds);
    editor.setHighlightCurrentLine(pb.highlightLine);
    editor.setTabSize(4);
  }
  
  /**
   * The theme is applied before the font bundle, so the bundle's font takes effect after anything
   * the theme sets. The gutter gets the plain font so line numbers match the text.
   */
  public final void applyFont(FontBundle font) {
    reloadTheme();
    editor.applyFontBundle(font);
    scrollBox.getGutter().setLineNumberFont(font.plain);
    scrollBox.revalidate();
    scrollBox.updateUI();
  }
  
  private void reloadTheme() {
    ThemeData t;
    try {
      // The theme name is re-read from preferences on each call, so a theme changed since
      // construction is picked up.
      t = ThemeReader.loadTheme(new PrefsBundle().themeName);
    } catch (IOException | ParseException e) {
      t = new ThemeData();
    }
    
    try {
      Theme th = Theme.load(t.openXmlStream());
      th.apply(editor);
    } catch (IOException ex) {
      Logger.getLogger(EditorTab.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    editor.revalidate();
  }
}
