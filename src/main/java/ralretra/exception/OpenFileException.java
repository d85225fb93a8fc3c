package ralretra.exception;

public class OpenFileException
	extends	Exception
{
	private final String fileName;

	//<editor-fold defaultstate="collapsed" desc="constructors">
	/**
	 * Creates new OpenFileException
	 */
	public OpenFileException()
	{
		// The only constructor stores an empty name and no message.
		fileName = "" ;
	}
	//</editor-fold>
}
