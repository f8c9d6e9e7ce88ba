package art.library.utils.licence;

/**
 * Licensed values, such as the database super user and password, are kept encrypted in the
 * configuration. This build holds no key, so no value can be decrypted and the features that need
 * one stay off.
 */
public class Licence 
{
	/**
	 * Always throws: there is no key to decrypt with.
	 */
	public static String decrypt(String value) throws Exception 
	{
		throw new Exception("Licence key not available");
	}
}
