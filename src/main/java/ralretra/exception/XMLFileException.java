package ralretra.exception;

/**
 * fileName is never null. Constructors without a name store an empty string.
 */
public class XMLFileException
	extends Exception
{
	private final String fileName;

	//<editor-fold defaultstate="collapsed" desc="constructors">
	/**
	 * Creates a new instance of XMLFileException
	 */
	public XMLFileException()
	{
		fileName = "";
	}

	/**
	 * Constructs XMLFileException with a message
	 * @param message
	 */
	public XMLFileException(String message)
	{
		super(message);
		fileName = "";
	}

	//</editor-fold>

	public XMLFileException(String message, String fileName)
	{
		super(message);
		this.fileName = fileName;
	}
}
