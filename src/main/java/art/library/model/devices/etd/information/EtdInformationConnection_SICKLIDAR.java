package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to an ETD made of SICK LIDAR detectors, each one covering some of its lanes.
 */
@JsonRootName(value = "Etd information connection sick lidar")
public class EtdInformationConnection_SICKLIDAR {
	@JsonProperty(value = "Detectors")
	public List<EtdInformationConnection_SICKLIDAR_Detector> detectors = new ArrayList<EtdInformationConnection_SICKLIDAR_Detector>();
}
