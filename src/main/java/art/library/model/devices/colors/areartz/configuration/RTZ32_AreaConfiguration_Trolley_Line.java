package art.library.model.devices.colors.areartz.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A trolley (tram) line crossing the area, as a controller's information lists it. The server
 * does not read its settings, so unknown properties are accepted when stored JSON is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RTZ32_AreaConfiguration_Trolley_Line {
}
