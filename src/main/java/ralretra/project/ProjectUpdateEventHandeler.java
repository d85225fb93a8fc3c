/*
 * Keeps one static list of ActionListeners and notifies each, in the order added, with a
 * ProjectUpdateEvent whose source is the Project class.
 */
package ralretra.project;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class ProjectUpdateEventHandeler {
    
    
    /**
     * Shared by the whole program; a listener added twice is called twice.
     */
    private static final List<ActionListener> listeners = new ArrayList<>();
    
    
    public static void fireProjectUpdate(Object oldValue, Object newValue, Object project, String command, String type){
        
        // The source is always Project.class, not an instance.
        ProjectUpdateEvent event = new ProjectUpdateEvent(oldValue, newValue, project, Project.class, command, type);
        
        for (ActionListener l : listeners) {
            // Listeners run on the caller's thread one after another, so an exception from one
            // stops the rest.
            l.actionPerformed(event);
            
        }
        
    }
    
    public static void addListener(ActionListener listener) {
        listeners.add(listener);
    }
    
    
}
