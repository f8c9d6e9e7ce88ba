package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Information common to every device: who it is and which server runs it. Each device type
 * extends it with its own settings, written after these properties.
 */
@JsonRootName(value = "Device information")
@JsonPropertyOrder(value = {"Identifier", "Server address", "Server port", "Server service name", "Number", "Name"})
public class DeviceInformation {
	@JsonProperty(value = "Identifier")
	public String		identifier			= null;			// Identificador unico del dispositivo
	@JsonProperty(value = "Server address")
	public String		serverAddress		= null;			// Direccion del servidor que atiende el dispositivo
	@JsonProperty(value = "Server port")
	public int			serverPort			= 0;			// Puerto interop de ese servidor
	@JsonProperty(value = "Server service name")
	public String		serverServiceName	= null;			// Nombre del servicio de ese servidor
	@JsonProperty(value = "Number")
	public int			number				= 0;			// Numero del dispositivo
	@JsonProperty(value = "Name")
	public String		name				= null;			// Nombre
	
	
	@JsonIgnore
	public String getName() {
		return name;
	}
}
