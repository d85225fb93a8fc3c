/*
 * Reads an Intel HEX firmware file from a fixed per-OS location into a 624288-entry image
 * pre-filled with 0xFF. Data records are checked against two address windows and copied in at a
 * relocated offset. Extended linear address records set the upper 16 address bits for later data
 * records, and other record types are skipped. Checksums of handled records are verified, errors
 * propagate to the caller, and the image is read through toByteArray.
 */
package ralretra.io;

import ralretra.exception.HexFormatException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.SystemUtils;

public class ExternalHexParser
	extends HexParserBase
{
	private final String macHexPath = "/Volumes/Design/vendor_modules/dScript/eth3484/firmware/eth3484.X/dist/default/production/eth3484.X.production.hex";
	private final String linuxHexPath = "/media/design/vendor_modules/dScript/eth3484/firmware/eth3484.X/dist/default/production/eth3484.X.production.hex";
	private final String windowsHexPath = "Z:\\vendor_modules\\dScript\\eth3484\\firmware\\eth3484.X\\dist\\default\\production\\eth3484.X.production.hex";

	/**
	 * 512 KiB; the image gets 100000 extra entries so the relocated upper window fits after it.
	 */
	private final int flashSize = 524288;

	public ExternalHexParser() throws IOException, HexFormatException
	{
		this.bytes.clear();
		for (int i = 0; i < (flashSize + 100000); i++) {
			this.bytes.add((byte) 255);
		}

		int lineNumber = 0;

		int checkSum;
		// Running sum of every byte of the current record, feeding the checksum.
		long materSum = 0;

		long dataAddress = 0x00000000;
		long upperAddress = 0X00000000;

		FileInputStream hexFile = null;

		try
		{
			// macOS reads macHexPath, every other non-Windows system linuxHexPath.
			if (SystemUtils.IS_OS_WINDOWS)
			{
				hexFile = new FileInputStream(windowsHexPath);
			}
			else if (SystemUtils.IS_OS_MAC)
			{
				hexFile = new FileInputStream(macHexPath);
			}
			else
			{
				hexFile = new FileInputStream(linuxHexPath);
			}

			// Reads one byte ahead; the loop also stops once available() reports nothing left.
			byte nextByte = (byte) hexFile.read();

			while (hexFile.available() > 0)
			{
				lineNumber++;

				if (nextByte != 0x3A)
				{
					throw new HexFormatException(String.format("Address out of range - %X in line %d", dataAddress, lineNumber));
				}
				else
				{

					// A count of 0 ends parsing, which is how the end-of-file record is
					// recognised.
					long lineCount = (Integer.toUnsignedLong(readHexByte(hexFile) & 0xff));

					// used for the check sum calculation
					materSum = lineCount;

					if(lineCount == 0)
					{
						break;
					}

					long lineAddress = (Integer.toUnsignedLong(readHexByte(hexFile) & 0xff) << 8) | (readHexByte(hexFile) & 0xff);

					// calculate checksumb
					materSum += 0xff & (lineAddress >> 8);

					// keep checksumed added up
					materSum += 0xff & lineAddress;

					long lineType = (Integer.toUnsignedLong(readHexByte(hexFile) & 0xff));

					// calculate checksum
					materSum += lineType;

					switch((int) lineType)
					{
						case 0x00:

							// An upper part of 0x1D000000 and a record address of 0x9010 give
							// 0x1D009010.
							dataAddress = Integer.toUnsignedLong((int) (lineAddress | upperAddress));

							// Accepted addresses run from 0x1D009000 to 0x1D07FFFF and from
							// 0x1FC00000 to 0x1FC02FFF; anything else throws.
							if (!((dataAddress >= 0x1D009000) && (dataAddress <= 0x1FC02FFF)) ||
								((dataAddress > 0x1D07FFFF) && (dataAddress < 0x1FC00000)))
							{
								throw new HexFormatException(String.format("Address out of range - %X in line %d", dataAddress, lineNumber));
							}
							else if ((dataAddress >= 0x1FC00000) && (dataAddress <= 0x1FC03000))
							{
								// This range is written from offset 0x86470 (550000) on, so
								// 0x1FC00010 becomes 0x86480. 550000 plus 0x3000 and a 255-byte
								// record stays inside the 624288-entry image.
								dataAddress += 0x00086470 - 0x1FC00000;
							}
							else
							{
								// The lower window starts at index 0, so 0x1D009010 lands at index
								// 0x10.
								dataAddress -= 0x1D009000;
							}

							for(int i = 0; i < lineCount; i++)
							{
								byte nextData = (byte) (0xff & readHexByte(hexFile));
								bytes.set((int) dataAddress, nextData);

								// calculate checksum
								materSum += nextData & 0xff;

								// increase address
								dataAddress++;
							}

							// The record's last byte must equal the two's complement of the sum's
							// low byte; a sum of 0x23 needs 0xDD.
							checkSum = (int) (0xff & ((~materSum) + 1) & 0xff);

							if (checkSum != (readHexByte(hexFile) & 0xff))
							{
								throw new HexFormatException(String.format("Checksum Error in line %d", lineNumber));
							}
							break;

						case 0x04:
							// Two data bytes become the top half of later data addresses, so 1D 00
							// gives 0x1D000000.
							upperAddress = ((Integer.toUnsignedLong(readHexByte(hexFile) & 0xff) << 8) |
								(Integer.toUnsignedLong(readHexByte(hexFile) & 0xff))) << 16;

							// calculate checksum
							materSum += (upperAddress >> 24) + ((upperAddress >> 16) & 0xff);

							// For 1D 00 the sum is 2 + 4 + 0x1D = 0x23, so the expected checksum
							// is 0xDD.
							checkSum = (int) (0xff & (~materSum) + 1);

							if (checkSum != (readHexByte(hexFile) & 0xff))
							{
								throw new HexFormatException(String.format("Checksum Error in line %d", lineNumber));
							}
							break;

						default :
							// skip the rest of the record up to its line end or the file end
							while(true)
							{
								// These records get no checksum check; bytes are dropped up to a
								// line break or the stream end.
								byte next = (byte) hexFile.read();
								if(next == '\n' || next == '\r' || next == -1)
								{
									break;
								}
								continue;
							}
					}
					// skip line endings up to the start of the next record
					do
					{
						// Leaves nextByte on the first character after any CR/LF run, which the
						// next pass expects to be a colon.
						nextByte = (byte) hexFile.read();
					}
					while (nextByte == '\n' || nextByte == '\r');
					continue;
				}
			}
		}
		catch (FileNotFoundException fileNull)
		{
			throw fileNull;
		}
		catch (IOException iOError)
		{
			throw iOError;
		}
		catch (HexFormatException hFValueError)
		{
			throw hFValueError;
		}
		finally
		{
			if (hexFile != null)
			{
				try
				{
					hexFile.close();
				}
				catch (IOException iOex)
				{
					throw iOex;
				}
			}
		}
	}

	// read byte as a base 16 value
	private static byte readHexByte(FileInputStream hexFile) throws IOException
	{
		// Combines two ASCII hex digits, so 'C' and '4' give 0xC4, which as a byte is -60; callers
		// mask with 0xff.
		return (byte) ((hexDigitValue((byte) hexFile.read()) << 4) |
			(hexDigitValue((byte) hexFile.read())));
	}

	private static byte hexDigitValue(byte digit)
	{
		digit = toUpperHexChar(digit);
		// Letters map from 10 upward after uppercasing, so 'c' gives 12; digits subtract '0'.
		return (byte) (digit > '9' ? digit - 'A' + 10 : digit - '0');
	}

	// Convert a lower case letter to upper case.
	private static byte toUpperHexChar(byte number)
	{
		if (number >= 'a' && number <= 'z')
		{
			// Clearing bit 5 turns 'a' (0x61) into 'A' (0x41).
			return (byte) (number & 0xDF);
		}
		return number;
	}
}
