/*
 * Holds the alarm indicators of an ETD device as long fields, writes them to JSON under readable
 * names, and derives one severity number from them. Each field starts at zero, and any value above
 * zero counts as a raised alarm. clear() resets every field declared here after the inherited
 * reset. getServerityAlarm() starts from the inherited severity and lifts it to the weight of each
 * raised alarm, so it returns the highest weight found. Both methods override DeviceAlarms, so
 * callers that hold the base type reach these versions.
 */
package art.library.model.devices.etd;

import art.library.model.devices.DeviceAlarms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("Etd alarms")
@JsonPropertyOrder({
        "Severity",
        "Alarm offline",
        "Alarm invalid",
        "Alarm disabled",
        "Alarm simulated",
        "Alarm reading error external memory",
        "Alarm RAM uninitialized",
        "Alarm RAM short circuit data line",
        "Alarm RAM short circuit address line",
        "Alarm Flash uninitialized",
        "Alarm Flash lack of communication",
        "Alarm Flash model error",
        "Alarm FRAM uninitialized",
        "Alarm FRAM lack of communication",
        "Alarm RTC uninitialized",
        "Alarm RTC lack of communication",
        "Alarm Wiznet test module uninitialized",
        "Alarm Wiznet test module no communication",
        "Alarm CPLD hardware module unknown error",
        "Alarm CPLD hardware module write error",
        "Alarm CPLD hardware module samples exceeded limit",
        "Alarm CPLD hardware module unknown command",
        "Alarm CPLD hardware module unknown state",
        "Alarm CPLD hardware module overflow",
        "Alarm CPLD hardware module lack of buffer space",
        "Alarm CPLD software module unknown error",
        "Alarm CPLD software module write error",
        "Alarm CPLD software module samples exceeded limit",
        "Alarm CPLD software module unknown command",
        "Alarm CPLD software module unknown state",
        "Alarm CPLD software module overflow",
        "Alarm CPLD software module lack of buffer space",
        "Alarm lanes",
        "Alarm abnormal state",
        "Alarm terminal",
        "Alarm open door",
        "Alarm mains voltage error",
        "Alarm batteries low",
        "Alarm power stopped",
        "Alarm batteries disconnected",
        "Alarm clock failure",
        "Alarms configuration"
})
public class EtdAlarms extends DeviceAlarms
{
	// Memory, clock, network-chip and CPLD alarms; each is a long, and severity only tests it
	// against zero, so a count of 1 and a count of 50 weigh the same.
	@JsonProperty("Alarm reading error external memory")public long alarm_reading_error_memory=0;
	@JsonProperty("Alarm RAM uninitialized")public long alarm_ram_uninitialized=0;
	@JsonProperty("Alarm RAM short circuit data line")public long alarm_ram_short_circuit_data=0;
	@JsonProperty("Alarm RAM short circuit address line")public long alarm_ram_short_circuit_address=0;
	@JsonProperty("Alarm Flash uninitialized")public long alarm_flash_uninitialized=0;
	@JsonProperty("Alarm Flash lack of communication")public long alarm_flash_lack_communication=0;
	@JsonProperty("Alarm Flash model error")public long alarm_flash_model_error=0;
	@JsonProperty("Alarm FRAM uninitialized")public long alarm_fram_uninitialized=0;
	@JsonProperty("Alarm FRAM lack of communication")public long alarm_fram_lack_communication=0;
	@JsonProperty("Alarm RTC uninitialized")public long alarm_rtc_uninitialized=0;
	@JsonProperty("Alarm RTC lack of communication")public long alarm_rtc_lack_communication=0;
	@JsonProperty("Alarm Wiznet test module uninitialized")public long alarm_wiznet_uninitialized=0;
	@JsonProperty("Alarm Wiznet test module no communication")public long alarm_wiznet_no_communication=0;
	@JsonProperty("Alarm CPLD hardware module unknown error")public long alarm_cpld_hw_unknown_error=0;
	@JsonProperty("Alarm CPLD hardware module write error")public long alarm_cpld_hw_write_error=0;
	@JsonProperty("Alarm CPLD hardware module samples exceeded limit")public long alarm_cpld_hw_exceeded_limit=0;
	@JsonProperty("Alarm CPLD hardware module unknown command")public long alarm_cpld_hw_unknown_command=0;
	@JsonProperty("Alarm CPLD hardware module unknown state")public long alarm_cpld_hw_unknown_state=0;
	@JsonProperty("Alarm CPLD hardware module overflow")public long alarm_cpld_hw_overflow=0;
	@JsonProperty("Alarm CPLD hardware module lack of buffer space")public long alarm_cpld_hw_lack_buffer_space=0;
	@JsonProperty("Alarm CPLD software module unknown error")public long alarm_cpld_sw_unknown_error=0;
	@JsonProperty("Alarm CPLD software module write error")public long alarm_cpld_sw_write_error=0;
	@JsonProperty("Alarm CPLD software module samples exceeded limit")public long alarm_cpld_sw_exceeded_limit=0;
	@JsonProperty("Alarm CPLD software module unknown command")public long alarm_cpld_sw_unknown_command=0;
	@JsonProperty("Alarm CPLD software module unknown state")public long alarm_cpld_sw_unknown_state=0;
	@JsonProperty("Alarm CPLD software module overflow")public long alarm_cpld_sw_overflow=0;
	@JsonProperty("Alarm CPLD software module lack of buffer space")public long alarm_cpld_sw_lack_buffer_space=0;
	
	// Lane, cabinet and power alarms; like the fields above, they stay zero until set elsewhere
	// and are reset by clear().
	@JsonProperty("Alarm lanes")public long alarm_lanes=0;
	@JsonProperty("Alarm abnormal state")public long alarm_abnormal_state=0;
	@JsonProperty("Alarm terminal")public long alarm_terminal=0;
	@JsonProperty("Alarm open door")public long alarm_open_door=0;
	@JsonProperty("Alarm mains voltage error")public long alarm_mains_voltage_error=0;
	@JsonProperty("Alarm batteries low")public long alarm_batteries_low=0;
	@JsonProperty("Alarm power stopped")public long alarm_power_stopped=0;
	@JsonProperty("Alarm batteries disconnected")public long alarm_batteries_disconnected=0;
	@JsonProperty("Alarm clock failure")public long alarm_clock_failure=0;
	
	// The JSON name of alarm_no_data differs from its field name, so JSON written or read for it
	// uses "Alarm too much time with data", not the field name.
	@JsonProperty("Alarm too much time with data")public long alarm_no_data=0;
	@JsonProperty("Alarm MF")public long alarm_mf=0;
	@JsonProperty("Alarm CM")public long alarm_cm=0;
	@JsonProperty("Alarm SD")public long alarm_sd=0;
	@JsonProperty("Alarm AC")public long alarm_ac=0;
	@JsonProperty("Alarm NC")public long alarm_nc=0;
	@JsonProperty("Alarm DP")public long alarm_dp=0;
	
	// @JsonIgnore keeps Jackson from treating this method as part of the JSON form.
	@Override
	@JsonIgnore
	public void clear()
	{
		// The inherited reset runs first, then every field declared in this class is zeroed, so
		// after the call getServerityAlarm() returns only what the base class reports.
		super.clear();
		
		alarm_no_data=0;
		alarm_mf=0;
		alarm_cm=0;
		alarm_sd=0;
		alarm_ac=0;
		alarm_nc=0;
		alarm_dp=0;
		
		alarm_reading_error_memory=0;
		alarm_ram_uninitialized=0;
		alarm_ram_short_circuit_data=0;
		alarm_ram_short_circuit_address=0;
		alarm_flash_uninitialized=0;
		alarm_flash_lack_communication=0;
		alarm_flash_model_error=0;
		alarm_fram_uninitialized=0;
		alarm_fram_lack_communication=0;
		alarm_rtc_uninitialized=0;
		alarm_rtc_lack_communication=0;
		alarm_wiznet_uninitialized=0;
		alarm_wiznet_no_communication=0;
		alarm_cpld_hw_unknown_error=0;
		alarm_cpld_hw_write_error=0;
		alarm_cpld_hw_exceeded_limit=0;
		alarm_cpld_hw_unknown_command=0;
		alarm_cpld_hw_unknown_state=0;
		alarm_cpld_hw_overflow=0;
		alarm_cpld_hw_lack_buffer_space=0;
		alarm_cpld_sw_unknown_error=0;
		alarm_cpld_sw_write_error=0;
		alarm_cpld_sw_exceeded_limit=0;
		alarm_cpld_sw_unknown_command=0;
		alarm_cpld_sw_unknown_state=0;
		alarm_cpld_sw_overflow=0;
		alarm_cpld_sw_lack_buffer_space=0;
		
		alarm_lanes=0;
		alarm_abnormal_state=0;
		alarm_terminal=0;
		alarm_open_door=0;
		alarm_mains_voltage_error=0;
		alarm_batteries_low=0;
		alarm_power_stopped=0;
		alarm_batteries_disconnected=0;
		alarm_clock_failure=0;
	}
	
	// Without @JsonIgnore, Jackson would take this getter-shaped name as a "serverityAlarm"
	// property and add it to the output.
	@Override
	@JsonIgnore
	public int getServerityAlarm()
	{
		// Each check below can only raise this value through Math.max, never lower it, so the
		// order of the checks does not change the result.
		int result=super.getServerityAlarm();
		
		// Example: the base returns 1, alarm_lanes is 2 and alarm_batteries_low is 1; this line
		// gives max(1,4)=4, the battery check gives max(4,3)=4, and 4 is returned.
		if(alarm_lanes>0)result=Math.max(result,4);
		// Weight 5 is the highest used here; it goes to faults where a memory, clock or network
		// chip is uninitialized or not communicating, and to the two CPLD write errors.
		if(alarm_reading_error_memory>0)result=Math.max(result,5);
		if(alarm_ram_uninitialized>0)result=Math.max(result,5);
		if(alarm_ram_short_circuit_data>0)result=Math.max(result,3);
		if(alarm_ram_short_circuit_address>0)result=Math.max(result,3);
		if(alarm_flash_uninitialized>0)result=Math.max(result,5);
		if(alarm_flash_lack_communication>0)result=Math.max(result,5);
		// A weight of 0 changes the result only if the inherited value is below zero; otherwise
		// this alarm leaves severity as it is.
		if(alarm_flash_model_error>0)result=Math.max(result,0);
		if(alarm_fram_uninitialized>0)result=Math.max(result,5);
		if(alarm_fram_lack_communication>0)result=Math.max(result,5);
		if(alarm_rtc_uninitialized>0)result=Math.max(result,5);
		if(alarm_rtc_lack_communication>0)result=Math.max(result,5);
		if(alarm_wiznet_uninitialized>0)result=Math.max(result,5);
		if(alarm_wiznet_no_communication>0)result=Math.max(result,5);
		// The hardware and software CPLD checks use the same weight for each matching alarm:
		// unknown error 3, write error 5, exceeded limit 2, unknown command and unknown state 0,
		// overflow and buffer space 2.
		if(alarm_cpld_hw_unknown_error>0)result=Math.max(result,3);
		if(alarm_cpld_hw_write_error>0)result=Math.max(result,5);
		if(alarm_cpld_hw_exceeded_limit>0)result=Math.max(result,2);
		if(alarm_cpld_hw_unknown_command>0)result=Math.max(result,0);
		if(alarm_cpld_hw_unknown_state>0)result=Math.max(result,0);
		if(alarm_cpld_hw_overflow>0)result=Math.max(result,2);
		if(alarm_cpld_hw_lack_buffer_space>0)result=Math.max(result,2);
		if(alarm_cpld_sw_unknown_error>0)result=Math.max(result,3);
		if(alarm_cpld_sw_write_error>0)result=Math.max(result,5);
		if(alarm_cpld_sw_exceeded_limit>0)result=Math.max(result,2);
		if(alarm_cpld_sw_unknown_command>0)result=Math.max(result,0);
		if(alarm_cpld_sw_unknown_state>0)result=Math.max(result,0);
		if(alarm_cpld_sw_overflow>0)result=Math.max(result,2);
		if(alarm_cpld_sw_lack_buffer_space>0)result=Math.max(result,2);
		
		// Abnormal state, open door, mains voltage and power stopped weigh 4, batteries low weighs
		// 3, and terminal, batteries disconnected and clock failure weigh 2.
		if(alarm_abnormal_state>0)result=Math.max(result,4);
		if(alarm_terminal>0)result=Math.max(result,2);
		if(alarm_open_door>0)result=Math.max(result,4);
		if(alarm_mains_voltage_error>0)result=Math.max(result,4);
		if(alarm_batteries_low>0)result=Math.max(result,3);
		if(alarm_power_stopped>0)result=Math.max(result,4);
		if(alarm_batteries_disconnected>0)result=Math.max(result,2);
		if(alarm_clock_failure>0)result=Math.max(result,2);
		
		// All six two-letter alarms share weight 3; alarm_no_data, declared with them, is not
		// checked here and never affects severity.
		if(alarm_mf>0)result=Math.max(result,3);
		if(alarm_cm>0)result=Math.max(result,3);
		if(alarm_sd>0)result=Math.max(result,3);
		if(alarm_ac>0)result=Math.max(result,3);
		if(alarm_nc>0)result=Math.max(result,3);
		if(alarm_dp>0)result=Math.max(result,3);
		
		
		// With every field here at zero, the result is exactly the inherited severity.
		return result;
	}
}
