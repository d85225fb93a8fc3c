package ralretra.io;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ralretra.editor.menus.ModuleMenu;
import ralretra.exception.FirmwareProgramException;
import ralretra.exception.SerialPortDoesNotExistException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;

import javax.swing.JMenuItem;

import org.apache.commons.io.FileUtils;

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
		Module.reset();
	}

	/**
	 * Finds the module on the selected port as EditorWindow's scan does.
	 */
	private void scan() throws Exception
	{
		ModuleSerialPort msp = new ModuleSerialPort(listener);
		msp.open();
		msp.test();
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

	/** Module ▸ Select Port lists the stand-in and choosing it scans it; Module ▸ IP Address asks it again. */
	@Test
	void scanFillsModule() throws Exception
	{
		start("4.03");
		ModuleMenu menu = new ModuleMenu();
		JMenuItem port = Arrays.stream(ModuleMenu.createPortMenu(menu).getMenuComponents()).map(JMenuItem.class::cast)
			.filter(item -> item.getText().equals(link.toString())).findFirst().orElseThrow();
		Module.setModuleName(port.getActionCommand());
		scan();
		assertEquals("dS3484 v4.03", Module.getVersionString());
		Module.setModuleName(port.getActionCommand());
		JMenuItem ip = (JMenuItem) ModuleMenu.createIpMenu(menu).getMenuComponent(0);
		for (int i = 0; i < 100 && !ip.getText().equals("ip: 10.1.2.3"); i++)
		{
			Thread.sleep(50);
		}
		assertEquals("ip: 10.1.2.3", ip.getText());
	}

	@Test
	void missingPortIsNotOpened()
	{
		Module.setModuleName(link + "-missing");
		assertThrows(SerialPortDoesNotExistException.class, () -> new ModuleSerialPort(listener).open());
	}

	/** Build & run's upload stores exactly the website pages and the program that were sent. */
	@Test
	void uploadStoresWebsiteAndProgram() throws Exception
	{
		start("4.03");
		Module.setModuleName(link.toString());
		scan();
		byte[] website = new byte[512];
		byte[] program = new byte[60];
		for (int i = 0; i < 300; i++)
		{
			website[i] = (byte) (i % 250 + 1);
		}
		for (int i = 0; i < 60; i++)
		{
			program[i] = (byte) (i + 1);
		}
		// erased words are skipped and the words after them go out with their own address
		Arrays.fill(program, 20, 28, (byte) 0xFF);
		new FirmwareUpdater(listener).uploadWebsite(website, 300, program, 60);
		JSONObject stored = stored();
		assertEquals(HexFormat.of().formatHex(website), stored.get("web"));
		assertEquals(HexFormat.of().formatHex(program), stored.get("script"));
	}

	/** Build & run reprograms a module of an older firmware version with the bundled image. */
	@Test
	void bundledImageUpdatesModuleVersion() throws Exception
	{
		start("4.01");
		Module.setModuleName(link.toString());
		scan();
		assertEquals("dS3484 v4.01", Module.getVersionString());
		new FirmwareUpdater(listener).programEncryptedFirmware(new InternalHexParser("ds3484").toByteArray());
		scan();
		assertEquals("dS3484 v4.03", Module.getVersionString());
	}

	/** Burn firmware writes a plain image through the bootloader. */
	@Test
	void firmwareImageIsWrittenToFlash() throws Exception
	{
		start("4.03");
		Module.setModuleName(link.toString());
		scan();
		byte[] image = new byte[524288];
		Arrays.fill(image, (byte) 0xFF);
		Arrays.fill(image, 0, 8, (byte) 0x12);
		Arrays.fill(image, 524284, 524288, (byte) 0x34);
		new FirmwareUpdater(listener).updateFirmware(image);
		assertEquals(HexFormat.of().formatHex(image), stored().get("flash"));
	}

	/** Burn firmware's image: a start-address record is passed over, each boot flash record keeps its place. */
	@Test
	void externalHexKeepsEveryRecord() throws Exception
	{
		Path top = Paths.get("/media/design");
		assumeFalse(Files.exists(top));
		Path hex = top.resolve("vendor_modules/dScript/eth3484/firmware/eth3484.X/dist/default/production/eth3484.X.production.hex");
		Files.createDirectories(hex.getParent());
		try
		{
			Files.writeString(hex, String.join("\r\n", ":020000041D00DD", ":049000001234567858", ":040000059D009000CA",
				":020000041FC01B", ":04000000AABBCCDDEE", ":040010001122334442", ":00000001FF", ""));
			byte[] image = new ExternalHexParser().toByteArray();
			assertEquals("12345678ff", HexFormat.of().formatHex(image, 0, 5));
			assertEquals("aabbccdd", HexFormat.of().formatHex(image, 0x86470, 0x86474));
			assertEquals("11223344", HexFormat.of().formatHex(image, 0x86480, 0x86484));
		}
		finally
		{
			FileUtils.deleteDirectory(top.toFile());
		}
	}

	@Test
	void refusedWriteFailsUploadAtItsAddress() throws Exception
	{
		start("4.03");
		Module.setModuleName(link.toString());
		scan();
		// one word just past the end of the script area
		byte[] program = new byte[0x10004];
		Arrays.fill(program, (byte) 0xFF);
		program[0x10000] = 1;
		FirmwareProgramException ex = assertThrows(FirmwareProgramException.class,
			() -> new FirmwareUpdater(listener).uploadWebsite(new byte[0], 0, program, program.length));
		assertEquals("Flash Program failed at address 0x9D080000", ex.detail);
	}
}
