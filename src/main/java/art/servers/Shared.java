package art.servers;

import art.library.model.Model;
import art.library.model.transactions.traces.Trace;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;
import art.servers.controller.FactoryController;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server-wide static state: the configuration, the model, the controllers and the console output.
 */
public class Shared 
{
	// ***************************************************************************************************
	// *** ATTRIBUTES ***********************************************************************************
	// ***************************************************************************************************

	private static String applicationCode = null;
	private static String applicationName = null;
	
	public static Configuration configuration = null;
	public static Model model = null;
	public static ControllerDatabase controllerDatabase = null;
	public static ControllerListener controllerListener = null;
	public static FactoryController factory = null;
	
	/**
	 * Device controllers; the factory thread adds to it while listener threads search it.
	 */
	public static List<ControllerDevice> lcontroller = new CopyOnWriteArrayList<ControllerDevice>();
	
	
	// ***************************************************************************************************
	// *** GETTERS & SETTERS ****************************************************************************
	// ***************************************************************************************************

	public static void setApplicationCode(String code) 
	{
		applicationCode = code;
	}
	
	
	public static void setApplicationName(String name) 
	{
		applicationName = name;
	}
	
	
	public static String getApplicationName() 
	{
		return applicationName;
	}
	
	
	/**
	 * A single server runs here, so it is always the main one.
	 */
	public static boolean isServerEnabled() 
	{
		return true;
	}
	
	
	/**
	 * Default language of the configuration; null before the configuration is read.
	 */
	public static String getLanguage() 
	{
		if (configuration == null || configuration.general == null) return null;
		return configuration.general.language;
	}
	
	
	/**
	 * Controller of the device, matched on the identifier ignoring case. Throws when there is none;
	 * it never returns null.
	 */
	public static ControllerDevice getDeviceController(String identifier) throws ServerException 
	{
		if (identifier != null) 
		{
			for (ControllerDevice controller : lcontroller) 
			{
				if (identifier.equalsIgnoreCase(controller.getIdentifier())) return controller;
			}
		}
		throw new ServerException(getMessage("Device controller not found") + ": " + identifier);
	}
	
	
	// ***************************************************************************************************
	// *** MESSAGES *************************************************************************************
	// ***************************************************************************************************

	/**
	 * Message in the default language; the key itself when there is no translation or no
	 * configuration yet. A null key gives null.
	 */
	public static String getMessage(String key) 
	{
		return getMessage(getLanguage(), key);
	}
	
	
	/**
	 * A null language means the default one.
	 */
	public static String getMessage(String language, String key) 
	{
		if (configuration == null) return key;
		if (language == null) language = getLanguage();
		return configuration.getMessage(language, key);
	}
	
	
	// ***************************************************************************************************
	// *** CONSOLE **************************************************************************************
	// ***************************************************************************************************

	/**
	 * One timestamped line "name: message"; the name may be null.
	 */
	public static void println(String name, String message) 
	{
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis());
		System.out.println(timestamp + " " + (name != null ? name + ": " : "") + message);
	}
	
	
	/**
	 * Prints the trace as indented JSON, when print is true.
	 */
	public static void println(Trace trace, boolean print) 
	{
		if (print && trace != null) System.out.println(trace.toString());
	}
	
	
	public static void println(String name, Exception exception) 
	{
		println(name, exception == null ? null : exception.toString());
	}
	
	
	public static void printstack(String name, Throwable exception) 
	{
		StringWriter stack = new StringWriter();
		if (exception != null) exception.printStackTrace(new PrintWriter(stack));
		println(name, stack.toString());
	}
	
	
	// ***************************************************************************************************
	// *** TRACES ***************************************************************************************
	// ***************************************************************************************************

	public static void traceInformation(String name, String action) 
	{
		traceInformation(name, action, null);
	}
	
	
	public static void traceInformation(String name, String action, String resource) 
	{
		Trace trace = Trace.getTraceInformation(getApplicationName(), name, action, getMessage("Success"));
		trace.resource = resource;
		println(trace, true);
	}
	
	
	public static void traceError(String name, String action, String resource, Exception exception) 
	{
		Trace trace = Trace.getTraceError(getApplicationName(), name, action, exception);
		trace.resource = resource;
		println(trace, true);
	}
}
