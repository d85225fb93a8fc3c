/*
 * Reads the application version from a JSON resource when constructed, and keeps current, previous
 * and recent project paths in the user Preferences tree. All the preference methods open the same
 * node, named after the nested Prefs_4_03_001 class. The recent list is stored as one
 * newline-separated string, newest first. getRecentProjects parses it, and addRecentProject and
 * removeRecentProject rewrite it.
 */
package ralretra;

import ralretra.io.VersionChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class InternalData {
    
    public final String version;

    public InternalData(){
        
        // Fallbacks kept when the resource can't be read or parsed, giving "4.0.x".
        String major = "4",minor = "0",build = "x";
        
        JSONParser parser = new JSONParser();
        // The name is relative, so the resource is looked up in the ralretra package, next to this
        // class.
        InputStream file = InternalData.class.getResourceAsStream("dscript_version.json");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(file))) {
            
            JSONObject version = (JSONObject) parser.parse(in);
        
            major = (( String ) version.get( "major"  ) );
            minor = (( String ) version.get( "minor"  ) );
            build = (( String ) version.get( "build"  ) );
            version.get( "changes"  );

        
        } catch (IOException | ParseException ex) {
            Logger.getLogger(VersionChecker.class.getName()).log(Level.SEVERE, null, ex);
        }
       
        version =  major+"."+minor+"."+build;
    }
    
    /**
     * Only its binary name is used: it names the Preferences node under the user root that every
     * method here reads and writes. Renaming or moving the class points them at a different, empty
     * node.
     */
    public final class Prefs_4_03_001{
        public Prefs_4_03_001(){}
    }
    
    public final void setCurrentProject(String path){
        Preferences root = Preferences.userRoot();
        Preferences node = root.node(new Prefs_4_03_001().getClass().getName());
        node.put("cur_project", path);
    }
    
    public final void setPreviousProject(String path){
        Preferences root = Preferences.userRoot();
        Preferences node = root.node(new Prefs_4_03_001().getClass().getName());
        node.put("prev_project", path);
    }
    
    /**
     * Moves path to the front. A known path is removed and reinserted at index 0. A new one is
     * prepended and, when non-empty, the last entry is dropped once the list passes five. Example:
     * five stored paths plus a new one gives six, and the sixth is removed.
     */
    public final void addRecentProject(String path){
        List<String> list;
        list = this.getRecentProjects();
        if (!list.contains(path)) {
            list.add(0, path);
            if(list.size()>5 && !path.isEmpty()){
                list.remove(list.size()-1);
            }
        } else {
            list.remove(path);
            list.add(0, path);
        }
        if(list.contains("")) list.remove("");
        
        // Each path is followed by a newline, so ["a", "b"] is stored as "a\nb\n".
        String stored = list.stream().map((s) -> s + "\n").reduce("", String::concat);
        
        Preferences root = Preferences.userRoot();
        Preferences node = root.node(new Prefs_4_03_001().getClass().getName());
        node.put("recent projects", stored);
    }
    
    public final List<String> getRecentProjects(){
        Preferences root = Preferences.userRoot();
        Preferences node = root.node(new Prefs_4_03_001().getClass().getName());
        // An unset key yields "", which splits into one empty entry. Removing it makes the result
        // an empty list. String.split drops trailing empty strings, so "a\nb\n" gives [a, b].
        List<String> list = new ArrayList<>( Arrays.asList(node.get("recent projects","").split("\n")) );           
        if(list.contains("")) list.remove("");
        return list;
    }
    
    /**
     * Rewrites the stored list without path. If path is absent, the stored order is unchanged.
     */
    public final void removeRecentProject(String path){
        Preferences root = Preferences.userRoot();
        Preferences node = root.node(new Prefs_4_03_001().getClass().getName());
        List<String> list =  new ArrayList<>( Arrays.asList(node.get("recent projects","").split("\n")) );
        if(list.contains("")) list.remove("");
        list.remove(path);
        String stored = list.stream().map((s) -> s + "\n").reduce("", String::concat);
        node.put("recent projects", stored);
    }
  
     
}
