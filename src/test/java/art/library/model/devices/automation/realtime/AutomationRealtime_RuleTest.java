/*
 * Round-trips an AutomationRealtime_Rule through Serialization and checks that activation,
 * deactivation and name come back, with unset times read back as null.
 */
package art.library.model.devices.automation.realtime;

import art.library.interop.serialization.Serialization;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class AutomationRealtime_RuleTest {

    @Test
    public void activationAndDeactivationTravelAsText() throws Exception {
        AutomationRealtime_Rule rule = new AutomationRealtime_Rule();
        rule.number = 3;
        rule.name = "Trucks";
        rule.activation = 1700000000123L;
        AutomationRealtime_Rule read = Serialization.deserialize(AutomationRealtime_Rule.class, Serialization.toString(rule));
        assertEquals(1700000000123L, read.activation);
        // deactivation is an object type that stays null when never set, and reads back as null.
        assertNull(read.deactivation);
        assertEquals("Trucks", read.name);
        rule.deactivation = 1700000060000L;
        // Set after the first round trip, so this checks the deactivation path alone:
        // 1700000060000 must come back unchanged.
        assertEquals(1700000060000L, Serialization.deserialize(AutomationRealtime_Rule.class, Serialization.toString(rule)).deactivation);
        // A rule never activated travels without its activation
        assertNull(Serialization.deserialize(AutomationRealtime_Rule.class, Serialization.toString(new AutomationRealtime_Rule())).activation);
    }
}
