package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

/**
 * Base of the object that answers interop requests. The listener calls its public method named by
 * the "operation" parameter that takes InteropParameters and returns InteropResponse; calls run
 * concurrently on the same instance.
 */
public class ListenerImplementation 
{
	// ***************************************************************************************************
	// *** METHODS **************************************************************************************
	// ***************************************************************************************************

	/**
	 * Timestamp (ms) of a request parameter: decimal epoch milliseconds, or a date in the text of
	 * Device.getDate. Throws on null or unreadable text.
	 */
	public long getTimestamp(String value) throws Exception 
	{
		if (value == null) throw new Exception(Shared.getMessage("No timestamp"));
		try 
		{
			return Long.parseLong(value.trim());
		} 
		catch (NumberFormatException exception) 
		{
		}
		long timestamp = Device.getTimestamp(value);
		if (timestamp <= 0) throw new Exception(Shared.getMessage("Invalid timestamp") + ": " + value);
		return timestamp;
	}
}
