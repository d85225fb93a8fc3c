package ralretra.exception;

/**
 * The class name is spelled Execption and references must use that spelling. The two-argument form
 * keeps the cause for getCause() and stack traces.
 */
public class SerialPortTestExecption
	extends	Exception
{
	//<editor-fold defaultstate="collapsed" desc="constructors">
	/**
	 * Constructs a new SerialPortTestException.
	 */
	public SerialPortTestExecption()
	{

	}

	/**
	 * Constructs a new SerialPortTestException specifying a message about the
	 * exception.
	 * 
	 * @param message Information about the exception.
	 */
	public SerialPortTestExecption(String message)
	{
		super( message );
	}

	/**
	 * Constructs a new SerialPortTestException, specifying a message and a
	 * throwable object.
	 * 
	 * @param message Information about the exception.
	 * @param throwable The throwable object that caused this exception.
	 */
	public SerialPortTestExecption(String message, Throwable throwable)
	{
		super(message, throwable);
	}
	//</editor-fold>
}
