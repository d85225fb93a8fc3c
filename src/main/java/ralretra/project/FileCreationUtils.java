package ralretra.project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Writes the starting content of new project and source files. Existing files are overwritten.
 */
public final class FileCreationUtils {

    /**
     * The project's main script: the 'main' thread every program needs.
     */
    public static void createScriptFile(String path) throws IOException {
        write(path, "; " + FilenameUtils.getName(path) + "\n\nthread main(const)\n\nendthread\n");
    }

    /**
     * The common I/O include, compiled before the main script.
     */
    public static void writeDefaultContent(String path) throws IOException {
        write(path, "; common_io.dsi - I/O definitions shared by the project's scripts\n");
    }

    /**
     * The content follows the extension: a comment for .dsi, .css and .js, an HTML skeleton for
     * .htm, nothing for other files.
     */
    public static void createFileByType(String path) throws IOException {
        String name = FilenameUtils.getName(path);
        switch (FilenameUtils.getExtension(path).toLowerCase()) {
            case "dsi" -> write(path, "; " + name + "\n");
            case "htm" -> write(path, "<!DOCTYPE html>\n<html>\n<head>\n<title>" + FilenameUtils.getBaseName(path)
                    + "</title>\n</head>\n<body>\n</body>\n</html>\n");
            case "css", "js" -> write(path, "/* " + name + " */\n");
            default -> write(path, "");
        }
    }

    private static void write(String path, String content) throws IOException {
        FileUtils.writeStringToFile(new File(path), content, Charset.defaultCharset());
    }
}
