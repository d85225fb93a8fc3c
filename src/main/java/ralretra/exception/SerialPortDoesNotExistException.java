package ralretra.exception;

/**
 * portName is public and neither constructor sets it. Callers assign it after construction.
 */
public class SerialPortDoesNotExistException
	extends	Exception
{
	/**
	 * Name of the seral port that was assumed to exist.
	 */
	public String portName;

	//<editor-fold defaultstate="collapsed" desc="constructors">
	/**
	 * Constructs a new Exists specifying that a name of a serial port
	 * is not in use.
	 */
	public SerialPortDoesNotExistException()
	{

	}

	/**
	 * Constructs a new SerialPortDoesNotExistException with a specified
	 * message.
	 *
	 * @param message Message about the error.
	 */
	public SerialPortDoesNotExistException(String message)
	{
		super(message);
	}

	//</editor-fold>
}
