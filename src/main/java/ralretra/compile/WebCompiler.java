package ralretra.compile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

/**
 * Packs the project's website, a folder or a single file, into one image for the module's web
 * area. Each file, in path order, is stored as its name relative to the web folder ('/'
 * separated, UTF-8) and a 0 byte, its length as 4 bytes high byte first, then its bytes. A 0 byte
 * where the next name would start ends the table. size counts the bytes up to and including that
 * end mark; data is padded with 0xFF, the erased flash value, to whole 256-byte pages.
 */
public class WebCompiler extends CompilerBase
{
	/** Bytes the module keeps for the website. */
	public static final int WEB_AREA_SIZE = 512 * 1024;
	private static final int PAGE_SIZE = 256;

	private final String path;
	public byte[] data = new byte[0];
	public int size = 0;

	/**
	 * @param path the web folder or file; a path without a name (the bare project folder) or
	 * one that does not exist means the project has no website
	 */
	public WebCompiler(String path)
	{
		this.path = path;
	}

	public boolean compile() throws IOException
	{
		data = new byte[0];
		size = 0;
		Path web = Paths.get(path);
		String webName = FilenameUtils.getName(path);
		if (webName.isEmpty() || !Files.exists(web))
			return true;

		List<Path> files;
		try (Stream<Path> walk = Files.walk(web)) {
			files = walk.filter(Files::isRegularFile).filter(file -> !file.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		for (Path file : files) {
			String name = Files.isDirectory(web) ? FilenameUtils.separatorsToUnix(web.relativize(file).toString()) : webName;
			byte[] content;
			try {
				content = Files.readAllBytes(file);
			} catch (IOException ex) {
				String detail = Files.isDirectory(web) ? webName + "/" + name : webName;
				notificationListener.compilerStatusUpdate(new CompilerMessage("Error - Cannot read web file " + detail, 0, detail, CompileMessageType.MessageType.WEB_ERROR));
				return false;
			}
			image.write(name.getBytes(StandardCharsets.UTF_8));
			image.write(0);
			image.write(content.length >> 24);
			image.write(content.length >> 16);
			image.write(content.length >> 8);
			image.write(content.length);
			image.write(content);
		}
		image.write(0);

		if (image.size() > WEB_AREA_SIZE) {
			notificationListener.compilerStatusUpdate(new CompilerMessage(String.format("Error - Website too large - %d bytes of %d available", image.size(), WEB_AREA_SIZE), 0, webName, CompileMessageType.MessageType.WEB_ERROR));
			return false;
		}
		size = image.size();
		data = new byte[(size + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE];
		Arrays.fill(data, (byte) 0xFF);
		System.arraycopy(image.toByteArray(), 0, data, 0, size);
		return true;
	}

	/**
	 * Percent of the web area used, truncated.
	 */
	public int getPercent()
	{
		return (int) ((size * 100L) / WEB_AREA_SIZE);
	}
}
