/*
 * A basic split pane look that holds a SplitPaneThemer for its divider's colour and supplies a
 * ThemedSplitDivider2 as the default divider.
 */
package veltetix;

import ralretra.editor.SplitPaneThemer;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

@SuppressWarnings("serial")
public final class ThemedSplitPaneUi2 extends BasicSplitPaneUI{

    final SplitPaneThemer owner;
    
    public ThemedSplitPaneUi2(SplitPaneThemer owner){
        this.owner = owner;
    }
    
    @Override
    public final BasicSplitPaneDivider createDefaultDivider(){
        return new ThemedSplitDivider2(this, this);
    }
    
}//class
