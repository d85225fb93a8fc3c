package ralretra.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralretra.InternalData;

class VersionCheckerTest
{
	@AfterEach
	void clearUrl()
	{
		System.clearProperty(VersionChecker.UPDATE_URL_PROPERTY);
	}

	/** As EditorWindow.checkForUpdates does it: the IDE's own version against the server's. */
	private boolean check(VersionChecker vc, Path versionFile) throws IOException
	{
		System.setProperty(VersionChecker.UPDATE_URL_PROPERTY, versionFile.toUri().toString());
		return vc.checkNewer(new InternalData().version);
	}

	private boolean check(Path versionFile) throws IOException
	{
		return check(new VersionChecker(), versionFile);
	}

	@Test
	void standInWithNewerVersionIsReported() throws IOException
	{
		VersionChecker vc = new VersionChecker();
		assertTrue(check(vc, Paths.get("stubs/update/dscript_version.json")));
		assertEquals("4.4.0", vc.latestVersion);
		assertTrue(vc.releaseNotes.contains("4.4.0"));
	}

	@Test
	void sameOrOlderVersionIsNotNewer(@TempDir Path dir) throws IOException
	{
		Path same = dir.resolve("same.json");
		Files.copy(InternalData.class.getResourceAsStream("dscript_version.json"), same);
		assertFalse(check(same));
		Path older = Files.writeString(dir.resolve("older.json"), "{\"major\":\"4\",\"minor\":\"2\",\"build\":\"9\",\"changes\":\"\"}");
		assertFalse(check(older));
		// 4.10.0 against 4.3.1: parts compare as numbers, not as text
		Path numeric = Files.writeString(dir.resolve("numeric.json"), "{\"major\":\"4\",\"minor\":\"10\",\"build\":\"0\",\"changes\":\"\"}");
		assertTrue(check(numeric));
	}

	@Test
	void unreachableServerThrows()
	{
		System.setProperty(VersionChecker.UPDATE_URL_PROPERTY, "http://127.0.0.1:9/dscript_version.json");
		assertThrows(IOException.class, () -> new VersionChecker().checkNewer("4.3.1"));
	}
}
