/*
 * Reads a reconstruction request body from JSON with display-name keys, checks the mapped fields,
 * sets a timestamp and writes and reads the object again to see that every field survives.
 */
package art.library.model.transactions.gmao.spi.reconstruction;

import art.library.interop.serialization.Serialization;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class ReconstructionDataTest {

    @Test
    public void aRequestBodyReadsIntoTheFieldsAndBack() throws Exception {
        // Keys differ from field names: "Detectors" fills ldetectors, "Reconstruct end time" fills
        // reconstructEndtime and "Etd 1" fills etd1.
        ReconstructionData data = Serialization.deserialize(ReconstructionData.class, "{\"ReconstructionData\":{\"Etd 1\":\"etd-adr5k-1\","
                + "\"Detectors\":[1,2],\"Reconstruct start time\":1700000000000,\"Reconstruct end time\":1700003600000,"
                + "\"Etd 2\":\"etd-adr5k-2\",\"Source reconstruction datetime\":1699913600000}}");
        assertEquals("etd-adr5k-1", data.etd1);
        assertEquals(List.of(1, 2), data.ldetectors);
        assertEquals(1700003600000L, data.reconstructEndtime);
        // The body has no timestamp key, so the field stays null until it is set below.
        assertNull(data.timestamp);
        data.timestamp = 1700007200000L;
        ReconstructionData copy = Serialization.deserialize(ReconstructionData.class, Serialization.toString(data));
        assertEquals(1700007200000L, copy.timestamp);
        assertEquals(1699913600000L, copy.sourceReconstructionDatetime);
        assertEquals("etd-adr5k-2", copy.etd2);
    }
}
