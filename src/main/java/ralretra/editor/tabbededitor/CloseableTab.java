package ralretra.editor.tabbededitor;

import veltetix.ColorSwatch;

import ralretra.editor.editorpreferences.PrefsBundle;
import ralretra.themes.ThemeData;
import ralretra.themes.ThemeReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicButtonUI;

import org.json.simple.parser.ParseException;

/**
 * Tab header laid out left to right with no gaps: change indicator, then title, then close button.
 */
public class CloseableTab extends JPanel {
  ColorSwatch indicator = null;
  
  private CloseButton closeButton = null;
  private ActionListener closeListener = null;
  
  public CloseableTab(String title) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    ThemeData t;
    
    // load theme, if it can't be read, fall back to the default theme
    try {
      t = ThemeReader.loadTheme(new PrefsBundle().themeName);
    } catch (IOException | ParseException e) {
      t = new ThemeData();
    }
    
    // show the change indicator
    indicator = new ColorSwatch(t.guiText);
    add(indicator);
    
    setBackground(t.guiBackground);
    // Transparent, so the tab strip shows through; the background color set above is not painted
    // while opacity stays off.
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    
    // label for title, tint it to the gui text color
    JLabel label = new JLabel(title);
    label.setForeground(t.guiText);
    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
    
    add(label);
    
    closeButton = new CloseButton();
    add(closeButton);
  }
  
  /**
   * Each call adds another button listener, and every one forwards to the latest listener, so call
   * this once per tab or one press fires it several times.
   */
  public final void setCloseListener(ActionListener listener) {
    closeListener = listener;
    
    closeButton.addActionListener((ActionEvent e) -> {
      // re-issue the event with this tab as its source
      ActionEvent ae = new ActionEvent(this, 1, "close");
      
      // channel action to the new listener
      closeListener.actionPerformed(ae);
    });
  }
  
  /**
   * Any text insert or removal marks the tab as changed; the indicator is only hidden again through
   * hideIndicator.
   */
  public final DocumentListener createDocumentListener() {
    return new DocumentListener() {
      @Override
      public final void insertUpdate(DocumentEvent e) {
        if (indicator != null) {
          indicator.setVisible(true);
        }
      }

      @Override
      public final void removeUpdate(DocumentEvent e) {
        if (indicator != null) {
          indicator.setVisible(true);
        }
      }

      @Override
      public final void changedUpdate(DocumentEvent e) {
        // attribute changes don't mark the tab as modified
      }
    };
  }
  
  public final void hideIndicator() {
    if (indicator != null) {
      indicator.setVisible(false);
    }
  }
  
  public final boolean isIndicatorVisible() {
    if (indicator == null) {
      return false;
    }
    
    return indicator.isVisible();
  }
  
  final class CloseButton extends JButton {
    private CloseableTab ct = CloseableTab.this;
    
    public CloseButton() {
      super();
      // On this 18 x 18 button the cross lines run from 6 to 11 px on both axes.
      setPreferredSize(new Dimension(18, 18));
      setToolTipText("close");
      //Make the button look the same for all Laf's
      setUI(new BasicButtonUI());
      //Make it transparent
      setContentAreaFilled(false);
      //No need to be focusable
      setFocusable(false);
      setBorder(BorderFactory.createEtchedBorder());
      setBorderPainted(false);
    }
    
    //paint the cross
    @Override
      protected final void paintComponent(Graphics g) {
      super.paintComponent(g);
      // Drawing on a copy keeps the translate and stroke out of the caller's Graphics; the copy is
      // disposed at the end.
      Graphics2D g2 = (Graphics2D) g.create();
      //shift the image for pressed buttons
      if (getModel().isPressed()) {
        g2.translate(1, 1);
      }
      g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND));
      g2.setColor(Color.BLACK);
      g2.drawLine(6, 6, getWidth() - 6 - 1, getHeight() - 6 - 1);
      g2.drawLine(getWidth() - 6 - 1, 6, 6, getHeight() - 6 - 1);
      g2.dispose();
    }
  }
}
