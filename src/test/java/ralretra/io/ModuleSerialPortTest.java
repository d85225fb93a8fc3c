package ralretra.io;

import static org.junit.jupiter.api.Assertions.*;

import ralretra.exception.SerialPortDoesNotExistException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the module jobs against the stand-in module stubs/module/module.py on a pseudo-terminal.
 */
class ModuleSerialPortTest
{
	private final Path link = Paths.get("target", "module-pty").toAbsolutePath();
	private final Path dump = Paths.get("target", "module-dump.json").toAbsolutePath();
	private final ModuleSerialPort.IONotificationListener listener = (message, type, data) -> { };
	private Process standIn;

	private void start(String version) throws Exception
	{
		Files.deleteIfExists(link);
		Files.deleteIfExists(dump);
		standIn = new ProcessBuilder("python3", "stubs/module/module.py", link.toString(), "--type", "dS3484",
			"--version", version, "--ip", "10.1.2.3", "--dump", dump.toString()).redirectErrorStream(true)
			.redirectOutput(link.resolveSibling("module.log").toFile()).start();
		for (int i = 0; i < 100 && !Files.exists(link); i++)
		{
			Thread.sleep(50);
		}
		System.setProperty(ModuleSerialPort.EXTRA_PORTS_PROPERTY, link.toString());
	}

	/**
	 * Stops the stand-in and returns what it stored.
	 */
	private JSONObject stored() throws Exception
	{
		stop();
		return (JSONObject) new JSONParser().parse(Files.readString(dump));
	}

	@AfterEach
	void stop() throws Exception
	{
		if (standIn == null)
		{
			return;
		}
		standIn.destroy();
		standIn.waitFor();
	}

	/** Selecting the stand-in's port scans it; the IP check then opens the port again. */
	@Test
	void scanFillsModule() throws Exception
	{
		start("4.03");
		String port = Arrays.stream(new ModuleSerialPort().getPortNames()).filter(link.toString()::equals).findFirst().orElseThrow();
		Module.setModuleName(port);
		ModuleSerialPort msp = new ModuleSerialPort(listener);
		msp.open();
		msp.test();
		assertEquals("dS3484 v4.03", Module.getVersionString());
		assertEquals("ip: 10.1.2.3", Module.getIpAddress());
		msp.waitForPort();
		msp.checkModule();
		assertEquals("dS3484 v4.03", Module.getVersionString());
	}

	@Test
	void missingPortIsNotOpened()
	{
		Module.setModuleName(link + "-missing");
		assertThrows(SerialPortDoesNotExistException.class, () -> new ModuleSerialPort(listener).open());
	}
}
