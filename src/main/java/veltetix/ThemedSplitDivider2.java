/*
 * A split pane divider paired with ThemedSplitPaneUi2. It fills its whole area with the colour of
 * that UI's SplitPaneThemer, clears its border, and then lets the basic divider paint its own
 * parts over the fill.
 */
package veltetix;

import java.awt.Graphics;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/* Divider filled with the owner's colour. */
    @SuppressWarnings("serial")
    final class ThemedSplitDivider2 extends BasicSplitPaneDivider{

        private ThemedSplitPaneUi2 owner;
        
        ThemedSplitDivider2(ThemedSplitPaneUi2 owner, BasicSplitPaneUI ui){
            super(ui);
            this.owner = owner;
        }

        @Override
        public final void paint(Graphics g) {
            g.setColor(owner.owner.color);
            g.fillRect(0, 0, getSize().width, getSize().height);             
            setBorder(null);
            super.paint(g);
        }
    }//ThemedSplitDivider2
