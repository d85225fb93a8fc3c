/*
 * A panel, hidden until the caller makes it visible, that paints one dot in a colour fixed at
 * construction, as a colour sample. The empty right border adds a 5-pixel gap after the dot.
 */
package veltetix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public final class ColorSwatch extends JPanel{

   private Color color;
   
   public ColorSwatch(Color c){
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        color = c;
        setPreferredSize(new Dimension(17, 17));        
        setOpaque(false);        
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        setVisible(false);
   }//ctor
   
   @Override
   protected final void paintComponent(Graphics g){
       super.paintComponent(g);
       Graphics2D g2 = (Graphics2D) g.create();
       g2.setStroke(new BasicStroke(6));
       g2.setColor(color);      
       // A thick zero-length line draws a dot near the centre.
       int y = getHeight() / 2;
       y += 2;
       g2.drawLine(y, y, y, y);
       g2.dispose();       
   }//paintComponent
}//class
