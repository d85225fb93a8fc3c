/*
 * Shared registry of defines, read by the #ifdef check and filled by file scans. Names are
 * compared after trimming, and the module type name counts as defined without being stored.
 */
package ralretra.editor;

import ralretra.io.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of defined names, stored trimmed and without duplicates. The methods lock the
 * class, as the project scan changes the list from the common pool.
 */
public final class PreoprcessorDefineList {
    
    private static final List<String> defines;
    
    static {
        defines = new ArrayList<>();
    }
    
    public static synchronized void define(String value){
        if(value.trim().isEmpty()) return;
        if(!defines.contains(value.trim())) defines.add(value.trim());
    }
    
    public static synchronized void redefine(String oldvalue, String newvalue){
        // The nested calls take the same class lock again, which Java allows, so the swap runs as
        // one locked step.
        undefine(oldvalue.trim());
        define(newvalue.trim());
    }
    
    public static synchronized void undefine(String value){
        if(value.trim().isEmpty()) return;
        if(defines.contains(value.trim())) defines.remove(value.trim());
        
    }
    
    public static synchronized boolean isDefined(String value){
        // The module type name matches as written, in all upper case or in all lower case: with
        // "Main", the values "Main", "MAIN" and "main" are all true. An empty module name skips
        // this check.
        if(!Module.getModuleTypeName().isEmpty()){
            if(Module.getModuleTypeName().trim().equals(value.trim())) return true;
            if(Module.getModuleTypeName().toUpperCase().trim().equals(value.trim())) return true;
            if(Module.getModuleTypeName().toLowerCase().trim().equals(value.trim())) return true;
        }
        return defines.contains(value.trim());
    }
    
    public static synchronized void clear(){
        defines.clear();
    }
    
}
