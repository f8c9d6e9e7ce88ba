/*
 * Serializes one demand's K block, with name, description and logical expression, through
 * M_Table_Demands_Expression, compares the exact bytes, and reads the body back into a fresh
 * configuration. A second test feeds a shorter layout without name and description and checks that
 * both demands come back. The deserialize helper turns signed bytes into the unsigned ints load
 * takes, then runs load followed by deserialize.
 */
package art.library.model.devices.colors.controller.M.tables.controller;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Demand;
import art.library.model.devices.colors.controller.M.configuration.M_Demand_K;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class M_Table_Demands_ExpressionTest {

    @Test
    public void serializedTableReadsBackIntoTheDemands() throws Exception {
        M_ControllerConfiguration configuration = new M_ControllerConfiguration();
        M_Demand demand = new M_Demand();
        demand.number = 5;
        demand.k = new M_Demand_K();
        demand.k.name = "N1";
        demand.k.description = "Bus";
        demand.k.logicalExpression = "D1 & (D2 | D3)";
        configuration.ldemand.add(demand);

        byte[] bytes = new M_Table_Demands_Expression().serialize(configuration, new M_SubcontrollerConfiguration());
        // ISO-8859-1 maps each byte to one character from 0 to 255, so the string comparison below
        // is a byte-for-byte one.
        String text = new String(bytes, 0, bytes.length, "ISO-8859-1");
        assertEquals("\002\000K\001\005\002N1\003Bus\016D1 & (D2 | D3)\002\007D1 & E1\nE1 D2 | D3\022\003", text);

        // load takes only the body, so the first three and the last two bytes of the output are
        // cut off.
        M_ControllerConfiguration read = deserialize(Arrays.copyOfRange(bytes, 3, bytes.length - 2));
        assertEquals(1, read.ldemand.size());
        assertEquals(5, read.ldemand.get(0).number);
        assertEquals("N1", read.ldemand.get(0).k.name);
        assertEquals("Bus", read.ldemand.get(0).k.description);
        assertEquals("D1 & (D2 | D3)", read.ldemand.get(0).k.logicalExpression);
    }

    @Test
    public void olderLayoutIsReadOnceWithoutNameAndDescription() throws Exception {
        // Two demands "A" and "B" without sub-expressions; the first one also parses in the newer layout
        M_ControllerConfiguration read = deserialize(new byte[] {2, 1, 1, 'A', 0, 2, 1, 'B', 0});
        assertEquals(2, read.ldemand.size());
        // Both demands keep their expressions, in their original order.
        assertArrayEquals(new String[] {"A", "B"}, read.ldemand.stream().map(d -> d.k.logicalExpression).toArray());
        assertEquals(2, read.ldemand.get(1).number);
        // The older layout leaves name as an empty string, not null.
        assertEquals("", read.ldemand.get(0).k.name);
    }

    private static M_ControllerConfiguration deserialize(byte[] bytes) throws Exception {
        int[] data = new int[bytes.length];
        // The mask turns Java's signed bytes into 0 to 255, so byte -1 becomes 255.
        for (int i = 0; i < bytes.length; i++) data[i] = bytes[i] & 0xFF;
        M_Table_Demands_Expression table = new M_Table_Demands_Expression();
        // load takes the ints first; deserialize then fills the configuration's ldemand list from
        // them.
        table.load(data);
        M_ControllerConfiguration configuration = new M_ControllerConfiguration();
        table.deserialize(configuration, new M_SubcontrollerConfiguration());
        return configuration;
    }
}
