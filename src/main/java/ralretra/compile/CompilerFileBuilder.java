package ralretra.compile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

import ralretra.exception.OpenFileException;

public class CompilerFileBuilder
{
	public String source = "";
	
	/**
	 * Appends the files in the given order. A file that cannot be read is logged, shown in a
	 * dialog and ends the build with an OpenFileException.
	 */
	public CompilerFileBuilder(String... files) throws OpenFileException
	{
		for (String file : files) {
				
			String content;
			try {
				content = new String(Files.readAllBytes(Paths.get(file)));
			} catch (IOException ex) {
				Logger.getLogger(CompilerFileBuilder.class.getName()).log(Level.SEVERE, null, ex);
				JOptionPane.showMessageDialog(null, "Error reading file " + file, "compile error", JOptionPane.ERROR_MESSAGE);
				throw new OpenFileException();
			}

			// A marker line with the file's base name goes before each file's text.
			String fileNameLine = "#!#!# " + FilenameUtils.getName(file) + "\n";
			source += fileNameLine + content + "\n";
		}
	}
}
