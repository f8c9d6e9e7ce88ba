package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Connection to an ETD reached through an ERU (remote unit of the DGT): the server of the ERU, the
 * ERU itself and the number of the ETD behind it.
 */
@JsonRootName(value = "Etd information connection eru")
@JsonPropertyOrder(value = {"Eru", "Etd number", "Address", "Port", "Timeout"})
public class EtdInformationConnection_ERU {
	@JsonProperty(value = "Eru")
	public String		eru			= null;			// Identificador de la ERU
	@JsonProperty(value = "Etd number")
	public int			etdNumber	= 0;			// Numero de la ETD en la ERU
	@JsonProperty(value = "Address")
	public String		address		= null;			// Direccion del servidor de la ERU
	@JsonProperty(value = "Port")
	public int			port		= 0;			// Puerto de ese servidor
	@JsonProperty(value = "Timeout")
	public int			timeout		= 10000;		// Tiempo maximo de espera en milisegundos
}
