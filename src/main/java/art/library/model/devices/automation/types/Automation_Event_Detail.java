package art.library.model.devices.automation.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Source-specific detail of an event. Rules match on the event's own fields, never on the
 * detail, so it is carried as it is and unknown properties are accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Automation_Event_Detail {
}
