/*
 * An empty class with no fields or methods.
 */
package art.library.model.devices.automation.configuration;

public class Configuration_Detail_Automation_CROSS {
}
