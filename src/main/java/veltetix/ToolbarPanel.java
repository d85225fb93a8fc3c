/*
 * A base for horizontal toolbar strips. Subclasses supply registerListeners and layoutControls,
 * and build their controls with the shared helpers, which give buttons a rounded light grey
 * outline with inner padding. addCloseButton puts a close button at the right end. When it is
 * clicked, closeListener receives a new event whose source is the panel and whose command is
 * "close".
 */
package veltetix;

import ralretra.editor.findtoolbar.FTBComboBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Base class for panels that contain a toolbar.
 */
public abstract class  ToolbarPanel extends JPanel{

    /**
     * Every button made here shares this border: a 2-pixel rounded light grey line around padding
     * of 2 pixels above and below and 10 at the sides.
     */
    private Border border;
    private JButton closeButton = null;
    public ActionListener closeListener;

    public ToolbarPanel(ActionListener closeListener){
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setAlignmentX(LEFT_ALIGNMENT);
        setAlignmentY(BOTTOM_ALIGNMENT);
        border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray, 2, true), 
                BorderFactory.createEmptyBorder(2, 10, 2, 10));
        // The panel itself gets only empty spacing, not the line border.
        setBorder(BorderFactory.createEmptyBorder(3, 1, 3, 1));
        this.closeListener = closeListener;
    }
    
    public void addCloseButton()
    {
        closeButton = new JButton("close");
        closeButton.setBorder(border);
        // The listener sees the panel as the event source, not the button, and closeListener must
        // be non-null when the click arrives.
        closeButton.addActionListener((ActionEvent e) -> {
            ActionEvent ev = new ActionEvent(this, 0, "close");
            closeListener.actionPerformed(ev);
        });

        // The glue takes up the spare width so the button sits at the right, with 5 pixels after
        // it. BoxLayout keeps the order of adding, so call this after the other controls are
        // added.
        add(Box.createHorizontalGlue());
        add(closeButton);
        add(Box.createHorizontalStrut(5));   
    }//addCloseButton
    
    /**
     * Register event handlers.
     */
    protected abstract void registerListeners();
    
    
    /**
     * Add components.
     */
    protected abstract void layoutControls();
    
    /**
     * Helper function to create a themed button.
     * @param label The label to use.
     * @return A new button.
     */
    protected final JButton createButton(String label){
        JButton button = new JButton(label);
        button.setBorder(border);
        return button;
    }//createButton
    
    /**
     * Helper function to create a themed combo-box.
     * @return A new combo-box.
     */
    protected static FTBComboBox createComboBox(){
        FTBComboBox combo = new FTBComboBox();
        // The height is fixed at 24 pixels, while the width prefers 200 and can grow to 300 in the
        // box layout.
        combo.setPreferredSize(new Dimension(200, 24));
        combo.setMaximumSize(new Dimension(300, 24));
        return combo;
    }//createComboBox
    
    protected final void addSmallGap(){
        add(Box.createHorizontalStrut(5));
    }
    
    protected final void addLargeGap(){
        add(Box.createHorizontalStrut(20));        
    }
}//class
