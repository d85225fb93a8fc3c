/*
 * Loads a built-in firmware image for a module type. The type is matched case-insensitively to a
 * resource beside this class, read as ASCII and split on commas. Each piece is parsed as a base-16
 * byte, while an unknown type leaves the list empty and read failures are logged.
 */
package ralretra.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class InternalHexParser
	extends HexParserBase
{
	public InternalHexParser(String moduleType)
	{
		String hexText;
		InputStream hexStream = null;

		try
		{
			switch (moduleType.toUpperCase())
			{
				case "DS1242":
					hexStream = InternalHexParser.class.getResourceAsStream("dS1242");
					break;

				case "TCP184":
					hexStream = InternalHexParser.class.getResourceAsStream("tcp184");
					break;

				case "DS378":
					hexStream = InternalHexParser.class.getResourceAsStream("dS378");
					break;

				case "DS3484":
					hexStream = InternalHexParser.class.getResourceAsStream("dS3484");
					break;

				case "DS2824":
					hexStream = InternalHexParser.class.getResourceAsStream("dS2824");
					break;

				default:
					return;
			}

			hexText = IOUtils.toString(hexStream, "US-ASCII");
			hexStream.close();

			for (String hexValue : hexText.split(","))
			{
				try
				{
					// "A0" becomes -96; the first piece that is not pure hex, such as one with
					// trailing whitespace, ends parsing.
					bytes.add(Integer.valueOf(hexValue, 16).byteValue());
				}
				catch (NumberFormatException formatException)
				{
					break;
				}
			}
		}
		catch (IOException iOex)
		{
			Logger.getLogger(InternalHexParser.class.getName()).log(Level.SEVERE, null, iOex);
		}
	}
}
