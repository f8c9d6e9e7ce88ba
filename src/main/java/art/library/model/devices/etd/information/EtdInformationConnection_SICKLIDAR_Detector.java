package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * One SICK LIDAR detector: its model ("LMS1xxxC" or "RMS3xx"), how to reach it and how many lanes
 * it covers.
 */
@JsonRootName(value = "Etd information connection sick lidar detector")
@JsonPropertyOrder(value = {"Model", "Address", "Port", "Timeout", "User", "Password", "Lanes"})
public class EtdInformationConnection_SICKLIDAR_Detector {
	@JsonProperty(value = "Model")
	public String		model		= null;			// LMS1xxxC o RMS3xx
	@JsonProperty(value = "Address")
	public String		address		= null;			// Direccion IP
	@JsonProperty(value = "Port")
	public int			port		= 0;			// Puerto
	@JsonProperty(value = "Timeout")
	public int			timeout		= 10000;		// Tiempo maximo de espera en milisegundos
	@JsonProperty(value = "User")
	public String		user		= null;			// Usuario
	@JsonProperty(value = "Password")
	public String		password	= null;			// Clave
	@JsonProperty(value = "Lanes")
	public int			lanes		= 1;			// Numero de carriles que cubre
}
