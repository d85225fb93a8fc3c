package ralretra.editor.tabbededitor;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Any text insert or removal marks the tab as changed; the indicator is only hidden again through
 * hideIndicator.
 */
public final class CloseableTab$1 implements DocumentListener {
  private CloseableTab tab;

  public CloseableTab$1(CloseableTab tab) {
    this.tab = tab;
  }

  @Override
    public final void insertUpdate(DocumentEvent e) {
    if (tab.indicator != null) {
      tab.indicator.setVisible(true);
    }
  }

  @Override
  public final void removeUpdate(DocumentEvent e) {
    if (tab.indicator != null) {
      tab.indicator.setVisible(true);
    }
  }

  @Override
  public final void changedUpdate(DocumentEvent e) {
    // attribute changes don't mark the tab as modified
  }
}
