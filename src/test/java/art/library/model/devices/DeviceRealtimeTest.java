/*
 * Checks Jackson polymorphic reading and writing of DeviceRealtime with a plain ObjectMapper,
 * where the subtype is chosen by the name of a wrapping object. The first test walks every subtype
 * listed on DeviceRealtime, reads a minimal body under each name, checks class, identifier and
 * timestamp, and writes it back through the base type to read the same class again. The second
 * test round-trips automation rules and orchestrator counters and inputs.
 */
package art.library.model.devices;

import art.library.model.devices.automation.AutomationRealtime;
import art.library.model.devices.automation.realtime.AutomationRealtime_Rule;
import art.library.model.devices.gost.access.AccessEnforcementRealtime;
import art.library.model.devices.orchestrator.OrchestratorRealtime;
import art.library.model.devices.orchestrator.realtime.OrchestratorConfiguration_Counter_Realtime;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DeviceRealtimeTest {

    private static final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void aRealtimeWrittenUnderItsNameReadsBackAsThatClass() throws Exception {
        // Reading the names from the annotation itself means every subtype listed there is
        // covered.
        for (JsonSubTypes.Type type : DeviceRealtime.class.getAnnotation(JsonSubTypes.class).value()) {
            // The body is wrapped in an object keyed by the subtype name; the timestamp is written
            // with Device.getDate and must read back to the millisecond, 1700000000123.
            DeviceRealtime read = mapper.readValue("{\"" + type.name() + "\":{\"Identifier\":\"d1\",\"Last timestamp update\":\"" + Device.getDate(1700000000123L) + "\"}}", DeviceRealtime.class);
            // The type name is the failure message, so a broken mapping names its subtype.
            assertSame(type.value(), read.getClass(), type.name());
            assertEquals("d1", read.identifier);
            assertEquals(1700000000123L, read.getLastTimestampUpdate());
            // The timestamp only moves forward
            read.setLastTimestampUpdate(1600000000000L);
            // Setting the older 1600000000000 leaves the later 1700000000123 in place.
            assertEquals(1700000000123L, read.getLastTimestampUpdate());
            // Writing through the base-type writer emits the same name wrapper the reader needs.
            DeviceRealtime copy = mapper.readValue(mapper.writerFor(DeviceRealtime.class).writeValueAsString(read), DeviceRealtime.class);
            assertSame(type.value(), copy.getClass(), type.name());
        }
        // AccessEnforcementRealtime is written under this name as the opening key.
        assertTrue(mapper.writerFor(DeviceRealtime.class).writeValueAsString(new AccessEnforcementRealtime()).startsWith("{\"AccessEnforcement realtime\""));
    }

    @Test
    public void automationAndOrchestratorRealtimesKeepTheirRulesAndCounters() throws Exception {
        AutomationRealtime automation = new AutomationRealtime();
        AutomationRealtime_Rule rule = new AutomationRealtime_Rule();
        rule.number = 2;
        rule.activation = 1700000000123L;
        automation.lrule.add(rule);
        // The cast holds only if the written name led back to AutomationRealtime.
        AutomationRealtime automationRead = (AutomationRealtime) mapper.readValue(mapper.writerFor(DeviceRealtime.class).writeValueAsString(automation), DeviceRealtime.class);
        assertEquals(2, automationRead.lrule.get(0).number);
        assertEquals(1700000000123L, automationRead.lrule.get(0).activation);

        OrchestratorRealtime orchestrator = new OrchestratorRealtime();
        orchestrator.counter = new OrchestratorConfiguration_Counter_Realtime();
        // JSON object keys are text, so the integer keys 1 and 3 must convert back for the lookups
        // below.
        orchestrator.counter.counters.put(1, 1234L);
        orchestrator.counter.inputs.put(3, true);
        DeviceRealtime orchestratorRead = mapper.readValue(mapper.writerFor(DeviceRealtime.class).writeValueAsString(orchestrator), DeviceRealtime.class);
        assertInstanceOf(OrchestratorRealtime.class, orchestratorRead);
        assertEquals(1234L, ((OrchestratorRealtime) orchestratorRead).counter.counters.get(1));
        assertTrue(((OrchestratorRealtime) orchestratorRead).counter.inputs.get(3));
    }
}
