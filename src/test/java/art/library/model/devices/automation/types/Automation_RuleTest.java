/*
 * Reads an Automation_Rule from its JSON form and checks evaluate against lists of presence events
 * built by a helper that Automation_EventTest also uses.
 */
package art.library.model.devices.automation.types;

import art.library.interop.serialization.Serialization;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class Automation_RuleTest {

    @Test
    public void evaluateIsTrueWhenAnEventMatchesAnActivationEvent() throws Exception {
        // One activation event: source cam1, object class truck, lane 2.
        Automation_Rule rule = Serialization.deserialize(Automation_Rule.class, "{\"Automation_Rule\":{\"Number\":1,\"Name\":\"Trucks\","
                + "\"Activation events\":[{\"Source\":\"cam1\",\"Object class\":\"truck\",\"Lane\":2}]}}");
        Automation_Event car = event(Automation_Event.EVENT_OBJECTCLASS_CAR, 2);
        Automation_Event truck = event(Automation_Event.EVENT_OBJECTCLASS_TRUCK, 2);
        // True because the truck on lane 2 matches, although the car in the same list does not.
        assertTrue(rule.evaluate(List.of(car, truck)));
        // A truck on lane 1 misses the rule's lane 2, so nothing matches.
        assertFalse(rule.evaluate(List.of(car, event(Automation_Event.EVENT_OBJECTCLASS_TRUCK, 1))));
        rule.enabled = false;
        // A disabled rule is false even for an event that matched above.
        assertFalse(rule.evaluate(List.of(truck)));
    }

    /**
     * Package-private so Automation_EventTest can build the same cam1 presence events.
     */
    static Automation_Event event(String objectClass, int lane) {
        Automation_Event event = new Automation_Event();
        event.source = "cam1";
        event.type = Automation_Event.EVENT_TYPE_PRESENCE;
        event.objectClass = objectClass;
        event.lane = lane;
        return event;
    }
}
