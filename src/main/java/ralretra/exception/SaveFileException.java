/*
 * Checked exception holding a message and the affected file path, empty when unset.
 */
package ralretra.exception;

public class SaveFileException
	extends Exception
{
	private final String filePath;

	public SaveFileException()
	{
		filePath = "";
	}

	public SaveFileException(String message, String filePath)
	{
		super(message);
		this.filePath = filePath;
	}
}
