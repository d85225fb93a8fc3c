/*
 * Reads one file and registers in the shared define list the first name after each #define
 * directive; on each line, text after a ';' is ignored.
 */
package ralretra.editor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class PreProcessorFileScaner {
    
    private final String directive = "#define";
    private String path;
    
    public PreProcessorFileScaner(String path){
        this.path = path;
    }
    
    public final void scan() throws IOException{
        // A missing file throws before any reading; readAllLines also throws IOException for
        // unreadable or non-UTF-8 content.
        if(!Files.exists(Paths.get(this.path))) throw new IOException("The file " + this.path + " does not exist!");
        List<String> code = Files.readAllLines(Paths.get(this.path));
        scanDefines(code);
    }
    
    private static void scanDefines(List<String> code){
        for(String line : code){
            if(!line.contains("#define")) continue;
            
            if(line.trim().isEmpty()) continue;
            String trimmed = line.trim();
            // "#define X ;note" yields X, while ";#define X" yields nothing, since the directive
            // falls after the ';'.
            String segment = trimmed.contains(";") ? trimmed.substring(0, trimmed.indexOf(";")) : trimmed;
            if(segment.trim().isEmpty()) continue;
            if(!segment.contains("#define")) continue;
            boolean next = false;
            // Tokens split on runs of spaces. "#define DEBUG x" and "#define  DEBUG x" register
            // "DEBUG".
            for(String str : segment.split(" +")){
                if(next){
                    PreoprcessorDefineList.define(str); break;
                }
                // Only the token right after an exact "#define" counts, so "#defineX" registers
                // nothing.
                if(str.equals("#define")) next = true;
            }
                
        }
    }
    
    
}
