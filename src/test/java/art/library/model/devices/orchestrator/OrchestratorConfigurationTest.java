/*
 * Reads an orchestrator configuration from JSON text whose keys are display names, such as
 * "Counters address", and checks the parsed neural, counter and consumer sections. It then writes
 * the object back to text and reads it again, so the test also covers serialization.
 */
package art.library.model.devices.orchestrator;

import art.library.interop.serialization.Serialization;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

public class OrchestratorConfigurationTest {

    @Test
    public void neuralCounterAndConsumersAreRead() throws Exception {
        OrchestratorConfiguration configuration = Serialization.deserialize(OrchestratorConfiguration.class, "{\"Orchestrator configuration\":{"
                + "\"Neural\":{\"Model\":\"n1\"},"
                + "\"Counter\":{\"Name\":\"gate\",\"Modbus\":{\"Address\":\"127.0.0.1\",\"Counters address\":100,\"Counters registers\":8},"
                + "\"ETD DGT\":{\"Address\":\"127.0.0.1\",\"Port\":17008}},"
                + "\"Consumers\":[{\"URL\":\"http://127.0.0.1:9000/\",\"User\":\"u\",\"Password\":\"p\"}]}}");
        assertNotNull(configuration.neural);
        assertEquals("gate", configuration.counter.name);
        // The Modbus section gives no port, yet 502 is expected, so the class supplies that
        // default; the absent inputs address stays null.
        assertEquals(502, configuration.counter.modbus.port);
        assertEquals(100, configuration.counter.modbus.countersAddress);
        assertNull(configuration.counter.modbus.inputsAddress);
        assertEquals(17008, configuration.counter.etddgt.port);
        assertEquals("u", configuration.consumers.get(0).user);

        // Round trip through Serialization.toString: values read on the first pass must still be
        // present after a second parse.
        OrchestratorConfiguration copy = Serialization.deserialize(OrchestratorConfiguration.class, Serialization.toString(configuration));
        assertEquals(8, copy.counter.modbus.countersRegisters);
        assertEquals("http://127.0.0.1:9000/", copy.consumers.get(0).url);
    }
}
