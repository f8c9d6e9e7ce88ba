package art.library.model.devices.ticketmachine;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a ticket machine.
 */
@JsonRootName(value = "TicketMachine realtime")
public class TicketMachineRealtime extends DeviceRealtime {
}
