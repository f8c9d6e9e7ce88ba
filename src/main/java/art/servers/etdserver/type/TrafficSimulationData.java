/*
 * Jackson data holder mapping Long keys to EtdStatus values, declared under the root name
 * TrafficSimulationData with one data property.
 */
package art.servers.etdserver.type;

import art.library.model.devices.etd.EtdStatus;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashMap;
import java.util.Map;

@JsonRootName("TrafficSimulationData")
@JsonPropertyOrder({ "data" })
public class TrafficSimulationData {
    @JsonProperty("data")
    public Map<Long, EtdStatus> data;

    public TrafficSimulationData() {
        // Starts with an empty map, so callers can put entries without a null check.
        data = new HashMap<>();
    }
}
