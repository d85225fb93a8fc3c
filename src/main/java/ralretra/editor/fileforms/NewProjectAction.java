/*
 * Opens a new-project window on each action, disposing any window still open, and passes only
 * events with ID 1 from it on to the delegate.
 */
package ralretra.editor.fileforms;

import java.awt.event.ActionEvent;

public class NewProjectAction implements java.awt.event.ActionListener {
    
    private final java.awt.event.ActionListener delegate;
    public NewProjectAction(final java.awt.event.ActionListener delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Static, so one window is shared by every instance of this action.
     */
    private static NewProjectWindow newProjectWindow;
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        if (newProjectWindow != null) {
            newProjectWindow.dispose();
        }
        newProjectWindow = new NewProjectWindow(evt -> {
            switch (evt.getID()) {
                case 1: {
                    delegate.actionPerformed(evt);
                    break;
                }
            }
        });
        newProjectWindow.setVisible(true);
    }
    
}
