package art.library.model.devices;

import java.util.List;

/**
 * Commands sent to a device, described for people: the action they perform and one line for each
 * setting they carry, in the language given (null for the default one).
 */
public abstract class DeviceCommands {
	
	public abstract String getActionName();
	
	public abstract String getActionName(String language);
	
	public abstract List<String> getActions();
	
	public abstract List<String> getActions(String language);
	
	public abstract List<String> getDescription(String language);
}
