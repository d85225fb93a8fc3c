/*
 * Checked exception with no message, signalled by its type alone.
 */
package ralretra.exception;

public class NotALabelException
	extends Exception
{
	public NotALabelException()
	{
		
	}
}
