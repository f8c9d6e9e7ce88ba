package art.library.model.devices.etd.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Traffic of one lane or section of a device from timestamp1 to timestamp2 (milliseconds), one
 * entry per aggregation period (seconds).
 */
@JsonRootName(value = "Etd status aggregation")
@JsonPropertyOrder(value = {"Device", "Name", "Section", "Number", "Timestamp 1", "Timestamp 2", "Aggregation period", "Data"})
public class EtdStatusAggregation {
	@JsonProperty(value = "Device")
	public String							device				= null;		// Identificador del dispositivo
	@JsonProperty(value = "Name")
	public String							name				= null;		// Nombre del dispositivo
	@JsonProperty(value = "Section")
	public boolean							section				= false;	// true=seccion; false=carril
	@JsonProperty(value = "Number")
	public int								number				= 0;		// Numero de carril o seccion
	@JsonProperty(value = "Timestamp 1")
	public long								timestamp1			= 0;		// Inicio (milisegundos)
	@JsonProperty(value = "Timestamp 2")
	public long								timestamp2			= 0;		// Fin (milisegundos)
	@JsonProperty(value = "Aggregation period")
	public int								aggregationPeriod	= 0;		// Periodo de agregacion en segundos
	@JsonProperty(value = "Data")
	public List<EtdStatusAggregationLane>	ldata				= new ArrayList<EtdStatusAggregationLane>();
}
