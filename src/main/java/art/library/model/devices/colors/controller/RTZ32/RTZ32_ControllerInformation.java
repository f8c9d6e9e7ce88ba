/*
 * Describes a controller device for JSON exchange, adding to the shared device fields a controller
 * type, an operating mode, connection settings, up to four trolley lines and polling values. Type
 * and mode take their values from the string and int constants declared in the class, and the
 * property order fixes how Jackson lays out the output.
 */
package art.library.model.devices.colors.controller.RTZ32;

import art.library.model.devices.DeviceInformation;
import art.library.model.devices.colors.areartz.configuration.RTZ32_AreaConfiguration_Trolley_Line;
import art.library.model.devices.colors.controller.RTZ32.information.RTZ32_ControllerInformation_Connection;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("RTZ32_Controller information")
@JsonPropertyOrder({"Identifier", "Creation date", "Server address", "Server port", "Server address external", "Server port external", "Server service name", "Number", "Group", "Subgroup", "Name", "Description", "Manufacturer", "Brand", "Model", "Serial", "Location", "Location identifier", "Region order", "Municipality", "City order", "Direction", "Road", "Road number", "Road order", "Kilometric point", "Kilometric point order", "Kp direction", "Kp number", "Longitude", "Latitude", "Latitude offset", "Longitude offset", "Coordinates", "Owner", "Maintainer", "Alarms", "Symbol", "Symbol color", "Type", "Mode", "Connection", "Trolley lines", "Polling"})
public class RTZ32_ControllerInformation extends DeviceInformation {
	public static final String TYPE_RTZ								= "RTZ";
	public static final String TYPE_RMZ								= "RMZ";
	public static final String TYPE_RMS								= "RMS";

	// Defaults to TYPE_RTZ; the three TYPE constants are the values this field is set from.
	@JsonProperty("Type")						public String type						= TYPE_RTZ;
	// MODE_UNKNOWN can be used before its declaration further down because it is a static final
	// constant; the field holds one of the MODE codes 0 to 6.
	@JsonProperty("Mode")						public int mode							= MODE_UNKNOWN;
	@JsonProperty("Connection") 				public RTZ32_ControllerInformation_Connection connection = null;
	
	// Created with four null slots, so it serializes as four entries even when no line is set, and
	// readers must null-check each slot.
	@JsonProperty("Trolley lines")				public RTZ32_AreaConfiguration_Trolley_Line[] lines = new RTZ32_AreaConfiguration_Trolley_Line[4];
	
	@JsonProperty("Polling")					public int polling						= 0;
	
	// This property is not in the property order, so Jackson writes it after all listed
	// properties.
	@JsonProperty("Detector data period")		public int detectorDataPeriod			= 60;

	public static final int MODE_UNKNOWN								= 0;
	public static final int MODE_CENTRALIZED							= 1;
	public static final int MODE_CENTRALIZED_TROLLEY					= 2;
	public static final int MODE_CENTRALIZED_MASTER						= 3;
	public static final int MODE_CENTRALIZED_SLAVE						= 4;
	public static final int MODE_CENTRALIZED_MASTER_SLAVE				= 5;
	public static final int MODE_NON_CENTRALIZED						= 6;
}
