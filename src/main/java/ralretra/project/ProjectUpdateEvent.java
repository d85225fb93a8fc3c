/*
 * Carries a project change to listeners as an ActionEvent, holding the old and new values, the
 * project and a change type; the ActionEvent id is fixed at 1.
 */
package ralretra.project;

import java.awt.event.ActionEvent;

public class ProjectUpdateEvent extends ActionEvent {
    
    
    
    private final Object oldValue;
    private final Object newValue;
    public final Object project;
    /**
     * The kind of change, "name" when the project was renamed.
     */
    public final String type;
    
    
    
    public ProjectUpdateEvent(Object oldValue, Object newValue, Object project, Object source, String command, String type){
        super(source, 1, command);
        
        
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.project = project;
        this.type = type;
        
        
    } 
    
}
