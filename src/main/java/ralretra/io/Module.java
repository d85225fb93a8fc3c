/*
 * Keeps one module's name, firmware version, device type code and IP text in static fields shared
 * program-wide. Setting a name, calling reset or constructing clears version and type, so those
 * must be set after the name; the type code picks the display names.
 */
package ralretra.io;

public final class Module
{
	private static int major;
	private static int minor;

	private static int deviceType;

	private static String moduleName;
	private static String ipAddress;

	Module()
	{
		major = 0;
		minor = 0;
		deviceType = 0;

		moduleName = "";
		ipAddress = "";
	}

	public static int getMajorVersion()
	{
		return major;
	}

	public static void setMajorVersion(int major)
	{
		Module.major = major;
	}

	public static int getMinorVersion()
	{
		return minor;
	}

	public static void setMinorVersion(int minor)
	{
		Module.minor = minor;
	}

	public static int getDeviceType()
	{
		return deviceType;
	}

	public static void setDeviceType(int type)
	{
		deviceType = type;
	}

	public static String getModuleName()
	{
		return moduleName;
	}

	public static void setModuleName(String name)
	{
		moduleName = name;
		major = 0;
		minor = 0;
		deviceType = 0;
	}

	public static String getVersionString()
	{
		// Minor is zero-padded, so type 30 with major 1 and minor 5 yields its name plus v1.05;
		// unknown types give None.
		String version = String.format("v%d.%02d", major, minor);

		switch (deviceType)
		{
			case 30:
				return "dS3484 " + version;
			case 31:
				return "dS1242 " + version;
			case 34:
				return "dS2824 " + version;
			case 35:
				return "dS378 " + version;
			case 36:
				return "tcp184 " + version;
			default:
				return "None";
		}
	}

	public static String getModuleTypeName()
	{
		switch (deviceType)
		{
			case 30:
				return "dS3484";
			case 31:
				return "dS1242";
			case 34:
				return "dS2824";
			case 35:
				return "dS378";
			case 36:
				return "tcp184";
			default:
				return "";
		}
	}

	public static void setIpAddress(byte[] address)
	{
		// Arrays not of length 4 leave the previous text; masking with 0xFF turns byte -64 into
		// 192.
		if (address.length == 4)
		{
			ipAddress = String.format("ip: %d.%d.%d.%d", address[0] & 0xFF,
				address[1] & 0xFF, address[2] & 0xFF, address[3] & 0xFF);
		}
	}

	public static String getIpAddress()
	{
		return ipAddress;
	}

	public static void reset()
	{
		moduleName = "";
		major = 0;
		minor = 0;
		deviceType = 0;
		ipAddress = "";
	}
}
