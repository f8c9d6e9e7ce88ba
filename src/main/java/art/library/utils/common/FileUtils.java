package art.library.utils.common;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils 
{
	/**
	 * Copies a file over the destination, which is replaced when it exists. The destination folder
	 * must exist already.
	 */
	public static void filecopy(String source, String destination) throws Exception 
	{
		Files.copy(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
