/*
 * Extends the common live-state base with one JSON property, "Rules", which @JsonPropertyOrder
 * places first.
 */
package art.library.model.devices.automation;

import art.library.model.devices.DeviceRealtime;
import art.library.model.devices.automation.realtime.AutomationRealtime_Rule;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

/**
 * Live state of an automation: the runtime state of each of its rules.
 */
@JsonRootName(value = "Automation realtime")
@JsonPropertyOrder(value = {"Rules"})
public class AutomationRealtime extends DeviceRealtime {
	// Starts as an empty list rather than null, so rule states can be appended without a null
	// check, and an automation without rules serializes as an empty array.
	@JsonProperty(value = "Rules")
	public List<AutomationRealtime_Rule> lrule = new ArrayList<AutomationRealtime_Rule>();
}
