package veltetix;

import ralretra.editor.EditorWindowBase$6;

import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

@SuppressWarnings("serial")
public final class ThemedSplitPaneUi2 extends BasicSplitPaneUI{

    final EditorWindowBase$6 owner;
    
    public ThemedSplitPaneUi2(EditorWindowBase$6 owner){
        this.owner = owner;
    }
    
    @Override
    public final BasicSplitPaneDivider createDefaultDivider(){
        // This UI is both the colour source for the divider and its BasicSplitPaneUI.
        return new ThemedSplitDivider2(this, this);
    }
    
}//class
