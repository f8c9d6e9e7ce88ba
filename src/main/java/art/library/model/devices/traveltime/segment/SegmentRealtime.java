package art.library.model.devices.traveltime.segment;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a travel time segment.
 */
@JsonRootName(value = "Segment realtime")
public class SegmentRealtime extends DeviceRealtime {
}
