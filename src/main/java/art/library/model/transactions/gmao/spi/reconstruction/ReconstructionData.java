/*
 * Plain data holder that Jackson maps to and from JSON objects whose keys contain spaces, such as
 * "Reconstruct start time", written in the order listed on the class. Every field starts null, so
 * a key absent from the input stays null after reading.
 */
package art.library.model.transactions.gmao.spi.reconstruction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({"Timestamp", "Etd 1", "Detectors", "Reconstruct start time", "Reconstruct end time", "Etd 2", "Source reconstruction datetime"})
public class ReconstructionData {

	@JsonProperty("Timestamp")
	public Long timestamp = null;

	@JsonProperty("Etd 1")
	public String etd1 = null;

	@JsonProperty("Detectors")
	public List<Integer> ldetectors = null;

	@JsonProperty("Reconstruct start time")
	public Long reconstructStarttime = null;

	@JsonProperty("Reconstruct end time")
	public Long reconstructEndtime = null;

	@JsonProperty("Etd 2")
	public String etd2 = null;

	@JsonProperty("Source reconstruction datetime")
	public Long sourceReconstructionDatetime = null;

}
