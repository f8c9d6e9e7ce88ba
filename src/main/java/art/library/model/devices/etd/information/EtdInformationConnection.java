package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Network connection to an ETD that is reached directly (SKP3, SKP5, Diamond, RTMS...).
 */
@JsonRootName(value = "Etd information connection")
@JsonPropertyOrder(value = {"Address", "Port", "Timeout", "User", "Password"})
public class EtdInformationConnection {
	@JsonProperty(value = "Address")
	public String		address		= null;			// Direccion IP o nombre
	@JsonProperty(value = "Port")
	public int			port		= 0;			// Puerto
	@JsonProperty(value = "Timeout")
	public int			timeout		= 10000;		// Tiempo maximo de espera en milisegundos
	@JsonProperty(value = "User")
	public String		user		= null;			// Usuario, si el protocolo lo pide
	@JsonProperty(value = "Password")
	public String		password	= null;			// Clave, si el protocolo lo pide
}
