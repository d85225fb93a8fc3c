package ralretra.io;

import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/**
 * The serial link to the module named by Module.getModuleName(), a port name or a device path.
 * Every command starts with a 14-byte header: "DSCRIPT" in ASCII, the command code, the big-endian
 * length of what follows the header, and four zero bytes. The module answers GET_INFO with 0xFF,
 * its device type, major and minor firmware version and its 4-byte IP address; any other command
 * is answered with one byte, 0xFF when done and 0x00 when refused, except RUN_BOOTLOADER and
 * RUN_APPLICATION, after which the module restarts and may drop off the port for a moment.
 */
public class ModuleSerialPort
{
	public enum CMD
	{
		WEB_ERASE(0x01),
		WEB_LOAD_BLOCK(0x02),
		WEB_PROG_BLOCK(0x03),
		DSCRIPT_ERASE(0x04),
		PROGRAM_WORD(0x05),
		PROGRAM_ENCRYPTED_WORD(0x06),
		FLASH_ERASE(0x07),
		RUN_BOOTLOADER(0x08),
		RUN_APPLICATION(0x09),
		GET_INFO(0x0A);

		public final int code;

		CMD(int code)
		{
			this.code = code;
		}
	}

	public interface IONotificationListener
	{
		void ioStatusUpdate(String message, IOMessageTypes.IOMessage type, HashMap data);
	}

	private static final byte[] SYNC = "DSCRIPT".getBytes(StandardCharsets.US_ASCII);
	private static final int HEADER_LENGTH = 14;
	// long enough for the module to acknowledge an erase
	private static final int READ_TIMEOUT = 5000;
	private static final int RESET_TIMEOUT = 2000;
	private static final int PORT_TIMEOUT = 10000;
	/**
	 * Extra port paths, separated by the path separator, that the system does not list, such as
	 * pseudo-terminals.
	 */
	public static final String EXTRA_PORTS_PROPERTY = "dscript.extraPorts";

	protected IONotificationListener listener;
	protected SerialPort serialPort;
	private boolean resetSent;

	public ModuleSerialPort()
	{
	}

	public ModuleSerialPort(IONotificationListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The system's serial port names, plus the extra port paths that exist now.
	 */
	public String[] getPortNames()
	{
		TreeSet<String> names = new TreeSet<>();
		for (SerialPort port : SerialPort.getCommPorts())
		{
			names.add(port.getSystemPortName());
		}
		for (String path : System.getProperty(EXTRA_PORTS_PROPERTY, "").split(File.pathSeparator))
		{
			if (!path.isEmpty() && Files.exists(Paths.get(path)))
			{
				names.add(path);
			}
		}
		return names.toArray(new String[0]);
	}

	private boolean portExists(String name)
	{
		if (name.isEmpty())
		{
			return false;
		}
		return Files.exists(Paths.get(name)) || Arrays.asList(getPortNames()).contains(name);
	}

	/**
	 * Waits until the module's port exists; after a reset command, first waits for the module to
	 * drop off it. The port is not opened.
	 */
	public void waitForPort() throws SerialPortDoesNotExistException
	{
		String name = Module.getModuleName();
		long start = System.currentTimeMillis();
		while (resetSent && portExists(name) && System.currentTimeMillis() - start < RESET_TIMEOUT)
		{
			pause(50);
		}
		resetSent = false;
		while (!portExists(name))
		{
			if (name.isEmpty() || System.currentTimeMillis() - start > PORT_TIMEOUT)
			{
				SerialPortDoesNotExistException ex = new SerialPortDoesNotExistException("Serial port \"" + name + "\" not found.");
				ex.portName = name;
				throw ex;
			}
			pause(50);
		}
	}

	private static void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Opens the module's port for test().
	 */
	public void open() throws SerialPortDoesNotExistException
	{
		String name = Module.getModuleName();
		try
		{
			if (!portExists(name))
			{
				throw new IOException("Serial port \"" + name + "\" not found.");
			}
			openPort(name);
		}
		catch (IOException ex)
		{
			SerialPortDoesNotExistException e = new SerialPortDoesNotExistException(ex.getMessage());
			e.portName = name;
			throw e;
		}
	}

	/**
	 * Asks the module on the open port who it is and fills Module; the port is closed afterwards.
	 */
	public void test() throws SerialPortTestExecption
	{
		try
		{
			writeCommand(buildCommand(CMD.GET_INFO.code));
			byte[] reply = readBytes(8);
			if (reply[0] != (byte) 0xFF)
			{
				throw new IOException("Unexpected reply from " + Module.getModuleName());
			}
			Module.setDeviceType(reply[1] & 0xFF);
			Module.setMajorVersion(reply[2] & 0xFF);
			Module.setMinorVersion(reply[3] & 0xFF);
			Module.setIpAddress(Arrays.copyOfRange(reply, 4, 8));
		}
		catch (IOException ex)
		{
			throw new SerialPortTestExecption(ex.getMessage(), ex);
		}
		finally
		{
			closePort();
		}
	}

	/**
	 * Opens the module's port and runs test().
	 */
	public void checkModule() throws SerialPortTestExecption
	{
		try
		{
			openPort(Module.getModuleName());
		}
		catch (IOException ex)
		{
			throw new SerialPortTestExecption(ex.getMessage(), ex);
		}
		test();
	}

	protected void openPort(String portName) throws IOException
	{
		SerialPort port;
		try
		{
			port = SerialPort.getCommPort(portName);
		}
		catch (SerialPortInvalidPortException ex)
		{
			throw new IOException("Serial port \"" + portName + "\" not found.", ex);
		}
		port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, READ_TIMEOUT, READ_TIMEOUT);
		if (!port.openPort())
		{
			throw new IOException("Serial port \"" + portName + "\" could not be opened.");
		}
		serialPort = port;
	}

	protected void closePort()
	{
		if (serialPort != null)
		{
			// closing discards what the port has not passed on yet, such as a reset command
			pause(100);
			serialPort.closePort();
			serialPort = null;
		}
	}

	/**
	 * Fills in the header's length field and writes the whole frame.
	 */
	protected void writeCommand(byte[] frame) throws IOException
	{
		if (serialPort == null)
		{
			throw new IOException("Serial port is not open.");
		}
		frame[8] = (byte) ((frame.length - HEADER_LENGTH) >> 8);
		frame[9] = (byte) (frame.length - HEADER_LENGTH);
		if (serialPort.writeBytes(frame, frame.length) != frame.length)
		{
			throw new IOException("Writing to the module failed.");
		}
		resetSent = frame[7] == CMD.RUN_BOOTLOADER.code || frame[7] == CMD.RUN_APPLICATION.code;
	}

	/**
	 * Reads exactly n bytes; a timeout or a lost port throws.
	 */
	protected byte[] readBytes(int n) throws IOException
	{
		if (serialPort == null)
		{
			throw new IOException("Serial port is not open.");
		}
		byte[] data = new byte[n];
		int read = serialPort.readBytes(data, n);
		if (read < 0)
		{
			throw new IOException("Serial port lost.");
		}
		if (read < n)
		{
			throw new IOException("No reply from the module.");
		}
		return data;
	}

	protected byte[] buildCommand(int code)
	{
		byte[] header = new byte[HEADER_LENGTH];
		System.arraycopy(SYNC, 0, header, 0, SYNC.length);
		header[7] = (byte) code;
		return header;
	}
}
