/*
 * Holds the byte list that subclasses fill and unboxes it into a primitive array.
 */
package ralretra.io;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class HexParserBase
{

	protected List<Byte> bytes = new ArrayList<>();

	public final byte[] toByteArray()
	{
		return ArrayUtils.toPrimitive(bytes.toArray(new Byte[0]));
	}
}
