package ralretra.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Asks the update server for the latest version. The server publishes a JSON with the keys of
 * the bundled dscript_version.json (major, minor, build, changes; string values). Its address
 * is the system property dscript.updateUrl, by default on the download website.
 */
public class VersionChecker
{
	public static final String UPDATE_URL_PROPERTY = "dscript.updateUrl";
	public static final String DEFAULT_UPDATE_URL = "http://www.dscript-modules.example/dscript_version.json";

	public String latestVersion;
	public String releaseNotes;

	/**
	 * Both versions are "major.minor.build" and are compared part by part as numbers.
	 */
	public boolean checkNewer(String currentVersion) throws IOException
	{
		URL url = new URL(System.getProperty(UPDATE_URL_PROPERTY, DEFAULT_UPDATE_URL));
		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)))
		{
			JSONObject version = (JSONObject) new JSONParser().parse(in);
			latestVersion = version.get("major") + "." + version.get("minor") + "." + version.get("build");
			releaseNotes = (String) version.get("changes");
		}
		catch (ParseException ex)
		{
			throw new IOException("Invalid version data from " + url, ex);
		}

		String[] latest = latestVersion.split("\\.");
		String[] current = currentVersion.split("\\.");
		for (int i = 0; i < latest.length; i++)
		{
			int now = i < current.length ? Integer.parseInt(current[i]) : 0;
			int next = Integer.parseInt(latest[i]);
			if (next != now)
			{
				return next > now;
			}
		}
		return false;
	}
}
