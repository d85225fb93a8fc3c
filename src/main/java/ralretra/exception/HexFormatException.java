/*
 * Checked exception carrying an optional message about malformed hex input.
 */
package ralretra.exception;

public class HexFormatException
	extends	Exception
{

	public HexFormatException()
	{
	}

	public HexFormatException(String message)
	{
		super(message);
	}
}
