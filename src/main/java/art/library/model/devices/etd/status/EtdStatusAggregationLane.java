package art.library.model.devices.etd.status;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Traffic of one aggregation period; lane is null while the period has no data.
 */
@JsonRootName(value = "Etd status aggregation lane")
@JsonPropertyOrder(value = {"Timestamp", "Lane"})
public class EtdStatusAggregationLane {
	@JsonProperty(value = "Timestamp")
	public long				timestamp	= 0;			// Inicio del periodo (milisegundos)
	@JsonProperty(value = "Lane")
	public EtdStatusLane	lane		= null;
}
