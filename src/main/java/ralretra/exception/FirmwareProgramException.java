package ralretra.exception;

/**
 * Neither constructor sets detail, so it stays null unless assigned.
 */
public class FirmwareProgramException
	extends	Exception
{
	public String detail;

	//<editor-fold defaultstate="collapsed" desc="constructors">
	/**
	* Creates new firmware programming Exception
	*/
	public FirmwareProgramException()
	{
	}

	/**
	* Construct firmware programming Exception with message
	* @param message
	*/
	public FirmwareProgramException(String message)
	{
		super(message);
	}
	//</editor-fold>

}
