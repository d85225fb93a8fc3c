/*
 * Writes text to a file, keeping a hidden backup beside it and rereading the file to check the
 * write. save replaces any old backup with a copy of the current file, writes the content, then
 * compares the file's bytes with the content. On a mismatch it shows a dialog and restores the
 * backup. I/O failures surface as SaveFileException with the path.
 */
package ralretra.io;

import ralretra.exception.SaveFileException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.io.FilenameUtils;

public class DScriptFileHandeler
{
	public static void save(String content, String filePath) throws SaveFileException
	{
		// The backup sits in the same folder with a dot before the name, so /work/main.ds becomes
		// /work/.main.ds.
		String backupPath = FilenameUtils.getFullPath(filePath) + "." + FilenameUtils.getName(filePath);

		// check if backup exists, if so delete it. If file exists make a backup
		if (Files.exists(Paths.get(backupPath)))
		{
			// The old backup must go first because Files.copy without REPLACE_EXISTING fails when
			// the target exists.
			new File(backupPath).delete();
		}

		if (Files.exists(Paths.get(filePath)))
		{
			try
			{
				Files.copy(new File(filePath).toPath(), new File(backupPath).toPath());
			}
			catch (IOException ex)
			{
				Logger.getLogger(DScriptFileHandeler.class.getName()).log(Level.SEVERE, null, ex);
				throw new SaveFileException("Error saving file", filePath);
			}
		}

		// write the contents of the string to file
		BufferedWriter buffWriter = null;
		try
		{
			buffWriter = new BufferedWriter(new FileWriter(filePath));
			buffWriter.write(content);
		}
		catch (IOException iOException)
		{
			throw new SaveFileException("Error saving file", filePath);
		}
		finally
		{
			try
			{
				if (buffWriter != null)
				{
					buffWriter.close();
				}
			}
			catch (IOException ex)
			{
				Logger.getLogger(DScriptFileHandeler.class.getName()).log(Level.SEVERE, null, ex);
				throw new SaveFileException("Error saving file", filePath);
			}
		}

		// check that the file saved correctly
		try
		{
			// FileWriter and new String both use the platform default charset, so equal text
			// compares equal after the round trip.
			if (!content.equals(new String(Files.readAllBytes(Paths.get(filePath)))))
			{
				JOptionPane.showMessageDialog(null, "There was a problem saving the file", "Save error", JOptionPane.PLAIN_MESSAGE);
				new File(filePath).delete();
				// Restoring depends on the backup made above; the method then returns without
				// throwing.
				Files.copy(new File(backupPath).toPath(), new File(filePath).toPath());
			}
		}
		catch (IOException ex)
		{
			Logger.getLogger(DScriptFileHandeler.class.getName()).log(Level.SEVERE, null, ex);
			throw new SaveFileException("Error saving file", filePath);
		}
	}
}
