package art.library.utils.resources;

import java.io.InputStream;

/**
 * Access to resources packed with the application.
 */
public class Resources 
{
	/**
	 * Bytes of a classpath resource, e.g. "sql/functions.sql"; a leading "/" is ignored. Throws when
	 * the resource does not exist.
	 */
	public static byte[] getResourceBytes(String path) throws Exception 
	{
		String name = path.startsWith("/") ? path.substring(1) : path;
		try (InputStream input = Resources.class.getClassLoader().getResourceAsStream(name)) 
		{
			if (input == null) throw new Exception("Resource not found: " + path);
			return input.readAllBytes();
		}
	}
}
