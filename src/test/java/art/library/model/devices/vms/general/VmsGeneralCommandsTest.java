/*
 * Checks how VmsGeneralCommands names its current action, lists its action names, describes the
 * commands that are set, copies commands from another instance and clears them. Each test fills
 * public fields directly and reads the result through the getters.
 */
package art.library.model.devices.vms.general;

import art.library.model.devices.vms.general.commands.VmsGeneralCommandsMessage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class VmsGeneralCommandsTest {

    @Test
    public void actionNameIsTheLastActionSet() {
        VmsGeneralCommands commands = new VmsGeneralCommands();
        // With no command set the name is "?".
        assertEquals("?", commands.getActionName());
        commands.brightness = 40;
        assertEquals("Brightness", commands.getActionName());
        commands.reset = 1;
        // The overload that takes a language tag gives the same English name for "en-GB".
        assertEquals("Reset", commands.getActionName("en-GB"));
        commands.sequence = new ArrayList<>();
        // Each later assignment here changes the expected name, even though the earlier fields
        // stay set: an empty sequence reads "Turn off".
        assertEquals("Turn off", commands.getActionName());
        commands.liberate = 1;
        assertEquals("Liberate", commands.getActionName());
    }

    @Test
    public void actionsListEveryNameOfTheType() {
        List<String> actions = new VmsGeneralCommands().getActions();
        // Nine action names are expected, "Turn on" and "Flash frequency" among them.
        assertEquals(9, actions.size());
        assertTrue(actions.contains("Turn on") && actions.contains("Flash frequency"));
    }

    @Test
    public void descriptionHasOneLinePerActionSet() {
        VmsGeneralCommands commands = new VmsGeneralCommands();
        commands.brightness = 40;
        commands.timeout = 5;
        commands.flashFrequency = 5;
        commands.sequence = List.of(new VmsGeneralCommandsMessage());
        // One line for each command that is set, in the order brightness, timeout, flash
        // frequency, sequence. A flashFrequency of 5 reads as "0.5 s", and a sequence holding one
        // message still reads "Turn off"; the null argument is passed as the language.
        assertEquals(List.of("Brightness manual, Level 40%", "Communications timeout 5 minutes", "Flash frequency 0.5 s", "Turn off"),
                commands.getDescription(null));
    }

    @Test
    public void updateCopiesTheCommandsAndClearResetsThem() {
        VmsGeneralCommands source = new VmsGeneralCommands();
        source.blinkOn = 1.5f;
        source.brightness = -1;
        source.reset = 1;
        source.sequence = new ArrayList<>();
        source.liberate = 0;
        VmsGeneralCommands commands = new VmsGeneralCommands();
        // The values copied include -1 and an empty list, so update does not skip values that look
        // unset.
        commands.update(source);
        assertEquals(1.5f, commands.blinkOn);
        assertEquals(-1, commands.brightness);
        assertEquals(1, commands.reset);
        assertEquals(0, commands.sequence.size());
        assertEquals(0, commands.liberate);
        // clear puts blinkOn and reset at -1, brightness at -2 and sequence at null, and with
        // those values the name is "?" again.
        commands.clear();
        assertEquals(-1, commands.blinkOn);
        assertEquals(-2, commands.brightness);
        assertEquals(-1, commands.reset);
        assertNull(commands.sequence);
        assertEquals("?", commands.getActionName());
    }
}
