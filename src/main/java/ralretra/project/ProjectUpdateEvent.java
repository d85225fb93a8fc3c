package ralretra.project;

import java.awt.event.ActionEvent;

public class ProjectUpdateEvent extends ActionEvent {
    
    
    
    private final Object oldValue;
    private final Object newValue;
    public final Object project;
    
    
    
    /**
     * The source is handed to ActionEvent with id 1. The command becomes the action command.
     */
    public ProjectUpdateEvent(Object oldValue, Object newValue, Object project, Object source, String command){
        super(source, 1, command);
        
        
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.project = project;
        
        
    } 
    
}
