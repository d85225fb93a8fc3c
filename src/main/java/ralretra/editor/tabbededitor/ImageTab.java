/*
 * Shows one image file centered in a panel and keeps its path, which DscriptTabbedPane reads to
 * find and list open tabs.
 */
package ralretra.editor.tabbededitor;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImageTab extends JPanel {
  final String path;
  
  public ImageTab(String imagePath) {
    ImageIcon imageIcon = new ImageIcon(imagePath);
    JLabel label = new JLabel("", imageIcon, JLabel.CENTER);
    setLayout(new BorderLayout());
    add(label, BorderLayout.CENTER);
    
    // save path
    path = imagePath;
  }
}
