package ralretra.compile;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Packs the website as EditorWindow.compileSources does: project folder plus the web entry's name.
 */
class WebCompilerTest
{
	@TempDir
	Path project;
	final List<CompilerMessage> messages = new ArrayList<>();

	WebCompiler web(String entry) throws Exception
	{
		WebCompiler webCompiler = new WebCompiler(project + "/" + entry);
		webCompiler.setNotificationListener(messages::add);
		return webCompiler;
	}

	@Test
	void packsTwoFilesIntoPages() throws Exception
	{
		Files.createDirectories(project.resolve("web"));
		Files.writeString(project.resolve("web/index.htm"), "<html>hi</html>");
		Files.writeString(project.resolve("web/style.css"), "p".repeat(10000));
		// the editor's backup of a saved file stays out of the image
		Files.writeString(project.resolve("web/.index.htm"), "old");
		WebCompiler webCompiler = web("web");
		assertTrue(webCompiler.compile());
		String image = new String(webCompiler.data, 0, webCompiler.size, "ISO-8859-1");
		// 10000 bytes = 00 00 27 10
		assertEquals("index.htm\0\0\0\0\17<html>hi</html>style.css\0\0\0\u0027\u0010" + "p".repeat(10000) + "\0", image);
		assertEquals(10044, webCompiler.size);
		assertEquals(40 * 256, webCompiler.data.length);
		assertEquals((byte) 0xFF, webCompiler.data[10044]);
		assertEquals(1, webCompiler.getPercent());
	}

	@Test
	void noWebsiteAndTooLargeWebsite() throws Exception
	{
		WebCompiler webCompiler = web("");
		assertTrue(webCompiler.compile());
		assertEquals(0, webCompiler.size);
		assertEquals(0, webCompiler.data.length);

		byte[] big = new byte[WebCompiler.WEB_AREA_SIZE];
		Arrays.fill(big, (byte) 'a');
		Files.write(project.resolve("big.htm"), big);
		webCompiler = web("big.htm");
		assertFalse(webCompiler.compile());
		assertEquals(CompileMessageType.MessageType.WEB_ERROR, messages.get(0).type);
		assertEquals("big.htm", messages.get(0).detail);
	}
}
