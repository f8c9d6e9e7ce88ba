package art.library.model.devices.vms.general.commands;

import art.library.vmsboard.BoardDocument;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * One message of a VMS sequence. A message without document shows nothing, so a sequence made
 * of that single message turns the panel off.
 */
@JsonRootName(value = "Vms general commands message")
@JsonPropertyOrder(value = {"Document"})
public class VmsGeneralCommandsMessage {
	@JsonProperty(value = "Document")
	public BoardDocument				document	= null;
}
