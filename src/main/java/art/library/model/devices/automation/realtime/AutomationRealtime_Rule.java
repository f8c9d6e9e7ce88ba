/*
 * Live state of one automation rule for JSON: number, name and activation and deactivation times.
 * The times are held as epoch milliseconds but read and written as ISO-8601 strings with a zone
 * offset.
 */
package art.library.model.devices.automation.realtime;

import art.library.model.devices.automation.types.Automation_Rule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.text.SimpleDateFormat;

@JsonPropertyOrder({
    "Number",
    "Name",
    "Activation",
    "Deactivation"
})
public class AutomationRealtime_Rule {

    @JsonProperty("Number")
    public Integer number;
    
    @JsonProperty("Name")
    public String name;
    
    // Epoch milliseconds; null until a timestamp is set.
    @JsonIgnore
    public Long activation = null;

    // A new formatter per call because SimpleDateFormat is not thread-safe. Output uses the JVM
    // default time zone. Returns null while the rule has not been activated.
    @JsonProperty("Activation")
    public String getActivation() {
        if (activation == null) {
            return null;
        }
        SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        // The XXX pattern writes the offset as, for example, +01:00, or Z for UTC.
        return ISO8601DATEFORMAT.format(activation);
    }
    
    @JsonProperty("Activation")
    public void setActivation(String datetime){
        try {
            SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            // A null or unparsable string is caught and ignored, leaving the previous value
            // unchanged.
            activation = ISO8601DATEFORMAT.parse(datetime).getTime();
        } catch(Exception ex){
        
        }
    }
    
    @JsonIgnore
    public Long deactivation = null;

    // Returns null while the rule has not been deactivated.
    @JsonProperty("Deactivation")
    public String getDeactivation() {
        if (deactivation == null) {
            return null;
        }
        SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return ISO8601DATEFORMAT.format(deactivation);
    }
    
    @JsonProperty("Deactivation")
    public void setDeactivation(String datetime) {
        try {
            SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            // As with activation, a failed parse leaves the previous deactivation unchanged.
            deactivation = ISO8601DATEFORMAT.parse(datetime).getTime();
        } catch (Exception ex) {

        }
    }
    
    // Excluded from JSON, so after deserialization this stays null until code assigns it.
    @JsonIgnore
    public Automation_Rule rule = null;
}
