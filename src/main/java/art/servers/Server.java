package art.servers;

import art.library.interop.serialization.Serialization;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerListener;

import java.io.File;

/**
 * Start-up steps shared by the servers. The main method of a server calls preinitialise, builds
 * its model, then calls postinitialise.
 */
public class Server 
{
	// ***************************************************************************************************
	// *** ARGUMENTS ************************************************************************************
	// ***************************************************************************************************

	/**
	 * True when the flag is one of the arguments, ignoring case.
	 */
	public static boolean existParameter(String[] args, String name) 
	{
		if (args == null) return false;
		for (String arg : args) 
		{
			if (arg.equalsIgnoreCase(name)) return true;
		}
		return false;
	}
	
	
	/**
	 * The argument that follows the flag, e.g. "-device etd-1" gives "etd-1"; null when the flag is
	 * absent or last.
	 */
	public static String getParameter(String[] args, String name) 
	{
		if (args == null) return null;
		for (int i=0; i<args.length - 1; i++) 
		{
			if (args[i].equalsIgnoreCase(name)) return args[i + 1];
		}
		return null;
	}
	
	
	// ***************************************************************************************************
	// *** INITIALISATION *******************************************************************************
	// ***************************************************************************************************

	/**
	 * Reads "<application name>.json" from the working folder into the given configuration class,
	 * makes it the configuration of the server, and connects the databases; the model built next
	 * takes the same configuration.
	 */
	public static void preinitialise(String[] args, Class<? extends Configuration> c) throws Exception 
	{
		File file = new File(Shared.getApplicationName() + ".json");
		if (!file.exists()) 
			throw new Exception(Shared.getMessage("Configuration file not found") + ": " + file.getAbsolutePath());
		
		Configuration configuration = Serialization.deserialize(c, file);
		Shared.configuration = configuration;
		
		// The controller starts its own thread.
		Shared.controllerDatabase = new ControllerDatabase(configuration);
	}
	
	
	/**
	 * Opens the interop listener on the configured port. It answers with an error until the server
	 * sets its listener implementation.
	 */
	public static void postinitialise(String[] args) throws Exception 
	{
		Shared.controllerListener = new ControllerListener(Shared.configuration.listener.port);
		Shared.controllerListener.start();
	}
}
