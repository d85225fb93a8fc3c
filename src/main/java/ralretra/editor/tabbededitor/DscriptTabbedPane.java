/*
 * Holds one tab per open file, each an EditorTab for text or an ImageTab for images, with a
 * CloseableTab as the tab's header. A tab counts as modified while its header's change indicator
 * is visible, and markSaved hides it again. Closing runs through the header's close button: an
 * unmodified tab is removed at once, while a modified one is handed to the public closeListener.
 * Edit commands act only when the selected tab is an EditorTab, and the open-path and caret arrays
 * share tab indexes.
 */
package ralretra.editor.tabbededitor;

import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.editor.texteditor.DscriptTextEditor;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.json.simple.parser.ParseException;

public class DscriptTabbedPane extends JTabbedPane {
  public ActionListener closeListener;
  
  public DscriptTabbedPane() {
    PrefsBundle pb = new PrefsBundle();
    ThemeData t;
    
    // load theme, if it can't be read, fall back to the default theme
    try {
      t = ThemeReader.loadTheme(pb.themeName);
    } catch (IOException | ParseException e) {
      t = new ThemeData();
    }
    
    setBackground(t.guiBackground);
    setBorder(BorderFactory.createEmptyBorder());
  }
  
  /**
   * Each tab whose path matches is selected in turn, so if several tabs share the path the last
   * one ends up selected. With no match the selection stays as it was.
   */
  public final void selectTab(String path) {
    int c = getTabCount();
    
    for (int i=0;i<c;i++) {
      Component comp = getComponentAt(i);
      
      if (comp instanceof EditorTab || comp instanceof ImageTab) {
        if (path.equals(getPathAt(i))) {
          setSelectedIndex(i);
        }
      }
    }
  }
  
  public final CloseableTab createTabComponent(String title) {
    CloseableTab newTab = new CloseableTab(title);
    
    newTab.setCloseListener(e -> {
      // The source is the CloseableTab header, which re-issues its button's event with itself as
      // the source, so it maps back to a tab index. An index of -1 means the header is no longer
      // in this pane.
      Component comp = (Component) e.getSource();
      int index = indexOfTabComponent(comp);
      if (index >= 0) {
        // unsaved changes: let the close listener decide, otherwise just close
        if (isModified(index)) {
          // The forwarded event carries the tab index as its id and the file path as its command,
          // and the tab is not removed here.
          ActionEvent newEvent = new ActionEvent(this, index,getPathAt(index));
          closeListener.actionPerformed(newEvent);
        } else {
          removeTabAt(index);
        }
      }
    });
    
    return newTab;
  }
  
  public final void commentSelection() {
    if (getSelectedComponent() instanceof EditorTab) {
      ((EditorTab) getSelectedComponent()).editor.commentLines();
    }
  }
  
  public final void uncommentSelection() {
    if (getSelectedComponent() instanceof EditorTab) {
      ((EditorTab) getSelectedComponent()).editor.uncommentLines();
    }
  }
  
  public final void undo() {
    if (getSelectedComponent() instanceof EditorTab) {
      ((EditorTab) getSelectedComponent()).editor.undoLastAction();
    }
  }
  
  public final void redo() {
    if (getSelectedComponent() instanceof EditorTab) {
      ((EditorTab) getSelectedComponent()).editor.redoLastAction();
    }
  }
  
  public final DscriptTextEditor getCurrentEditor() {
    if (getSelectedComponent() instanceof EditorTab) {
      return ((EditorTab)getSelectedComponent()).editor;
    }
    
    return null;
  }
  
  /**
   * Any selected component that is not an EditorTab is read as an ImageTab. With no tab selected,
   * the cast of null succeeds and null is returned.
   */
  public final String getCurrentFilePath() {
    if (getSelectedComponent() instanceof EditorTab) {
      EditorTab tab = (EditorTab) getSelectedComponent();
      if (tab == null) {
        return null;
      } else {
        return tab.path;
      }
    } else {
      ImageTab tab = (ImageTab)getSelectedComponent();          
      if (tab == null) {
        return null;
      } else {
        return tab.path;
      }
    }
  }
  
  /**
   * Like getCurrentFilePath, this treats every component that is not an EditorTab as an ImageTab.
   */
  public final String getPathAt(int index) {
    if (getComponentAt(index) instanceof EditorTab) {
      return ((EditorTab)getComponentAt(index)).path;
    } else {
      return ((ImageTab)getComponentAt(index)).path;
    }
  }
  
  public final void markSaved(int index) {
    CloseableTab ct = (CloseableTab) getTabComponentAt(index);
    ct.hideIndicator();
  }
  
  /**
   * Both this and markSaved expect the header at index to be a CloseableTab, as createTabComponent
   * makes it.
   */
  public final boolean isModified(int index) {
    CloseableTab ct = (CloseableTab) getTabComponentAt(index);
    return ct.isIndicatorVisible();
  }
  
  public final boolean isOpen(String path){
    int c = getTabCount();
    
    for (int i = 0; i < c; i++) {
      Component tab = getComponentAt(i);
      
      if (tab instanceof EditorTab) {
        if (path.equals(this.getPathAt(i))) {
          return true;
        }
      } else if (tab instanceof ImageTab) {
        if (path.equals(this.getPathAt(i))) {
          return true;
        }
      }
    }
    
    return false;
  }

  public final String[] getOpenFilePaths() {
    int c = getTabCount();
    // Entries for components that are neither tab type stay null.
    String[] paths = new String[c];

    for (int i = 0; i < c; i++) {
      Component comp = getComponentAt(i);

      if (comp instanceof EditorTab) {
        paths[i] = ((EditorTab) comp).path;
      } else if (comp instanceof ImageTab) {
        paths[i] = ((ImageTab)comp).path;
      }
    }

    return paths;
  }
  
  /**
   * Index-aligned with getOpenFilePaths; image tabs get 0.
   */
  public final int[] getCaretPositions() {
    int c = getTabCount();
    int[] poses = new int[c];
    
    for (int i = 0; i < c; i++) {
      Component comp = getComponentAt(i);
      
      if (comp instanceof EditorTab) {
        poses[i] = ((EditorTab) comp).editor.getCaretPosition();
      }
    }
    
    return poses;
  }
}
