/*
 * Kinds of I/O status messages; getAll returns a copy in declaration order.
 */
package ralretra.io;

public class IOMessageTypes
{

	public enum IOMessage
	{
		INFO,
		WARNING,
		ERROR,
		DONE,
		PROGRESS_NEW,
		PROGRESS_UPDATE,
		PROGRESS_END,
		PROGRESS_CANCEL;

		public static IOMessage[] getAll()
		{
			return values().clone();
		}
	};
}
