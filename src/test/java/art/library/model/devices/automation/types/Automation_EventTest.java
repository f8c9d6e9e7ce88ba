/*
 * Builds a car presence event with the rule test's helper, round-trips it through Serialization,
 * and checks that the timestamp survives and that hash leaves out identifier and timestamp but not
 * lane.
 */
package art.library.model.devices.automation.types;

import art.library.interop.serialization.Serialization;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

public class Automation_EventTest {

    @Test
    public void hashIsTheSameForRepeatsOfAnEventAndTheTimestampTravelsAsText() throws Exception {
        Automation_Event event = Automation_RuleTest.event(Automation_Event.EVENT_OBJECTCLASS_CAR, 2);
        event.direction = Automation_Event.EVENT_DIRECTION_APPROACHING;
        event.timestamp = 1700000000123L;
        Automation_Event repeat = Serialization.deserialize(Automation_Event.class, Serialization.toString(event));
        assertEquals(1700000000123L, repeat.timestamp);
        // Identifier and timestamp now differ from the original, yet the hashes below must match.
        repeat.identifier = 7L;
        repeat.timestamp += 60000;
        // The expected text joins the source, type, object class, lane 2 and direction set here,
        // with two unset parts printed as null.
        assertEquals("cam1:null:null:Presence:Car:2:Approaching", event.hash());
        assertEquals(event.hash(), repeat.hash());
        // Moving from lane 2 to lane 1 changes the hash.
        repeat.lane = 1;
        assertNotEquals(event.hash(), repeat.hash());
    }
}
