/*
 * Checks that the update check reports only a server version that is newer than the IDE's own.
 * Each check points the update URL system property at a local JSON file by its file URI and
 * compares it with InternalData's version. The property is cleared after each test so that it
 * cannot leak into other tests.
 */
package ralretra.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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
	private boolean check(Path versionFile) throws IOException
	{
		System.setProperty(VersionChecker.UPDATE_URL_PROPERTY, versionFile.toUri().toString());
		return new VersionChecker().checkNewer(new InternalData().version);
	}

	@Test
	void onlyANewerServerVersionIsReported(@TempDir Path dir) throws IOException
	{
		// 4.10.0 against 4.3.1: parts compare as numbers, not as text
		assertTrue(check(Files.writeString(dir.resolve("newer.json"), "{\"major\":\"4\",\"minor\":\"10\",\"build\":\"0\",\"changes\":\"\"}")));
		Path same = dir.resolve("same.json");
		// The resource bundled beside InternalData is used as the server file, so the server's
		// version equals the IDE's own and must not count as newer.
		Files.copy(InternalData.class.getResourceAsStream("dscript_version.json"), same);
		assertFalse(check(same));
	}
}
