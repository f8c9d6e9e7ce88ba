/*
 * Command set for a general variable-message sign, where each field holds a sentinel meaning no
 * action until a caller sets it. getActionName reduces the set fields to one translated label,
 * getDescription lists one translated line per set field, and getActions gives a fixed list of
 * labels. clear and update copy field values between instances, so a fresh instance's initializers
 * define the idle state.
 */
package art.library.model.devices.vms.general;

import art.library.model.Model;
import art.library.model.devices.DeviceCommands;
import art.library.model.devices.vms.general.commands.VmsGeneralCommandsMessage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Flash, Flash frequency and Strobos are absent from this order, so Jackson writes them after the
 * listed properties.
 */
@JsonRootName(value = "Vms general commands")
@JsonPropertyOrder(value = {"Timeout",
							"Blink on", "Blink off",
							"Reset",
							"Brightness",
							"Sequence", "Priority", "Message time",
							"Liberate"})
public class VmsGeneralCommands extends DeviceCommands {
	// -1: no action; >= 0: communications timeout, shown in minutes by getDescription.
	@JsonProperty(value = "Timeout")
	public int							timeout		= -1;
	@JsonProperty(value = "Blink on")
	public float						blinkOn		= -1;								// -1: no se hace ninguna accion;  >=0: tiempo de encendido en segundos
	@JsonProperty(value = "Blink off")
	public float						blinkOff		= -1;							// -1: no se hace ninguna accion;  >=0: tiempo de apagado en segundos
	@JsonProperty(value = "Reset")
	public int							reset		= -1;								// -1: no se hace ninguna accion;  1: reset
	@JsonProperty(value = "Flash")
	public int							flash		= -1;								// -1: no se hace ninguna accion;  0: desactivar flash;  1: activar flash
	@JsonProperty(value = "Flash frequency")
	public int							flashFrequency	= -1;						// -1: no se hace ninguna accion;  >= 2: periodo en decimas de segundo
	@JsonProperty(value = "Brightness")
	public int							brightness	= -2;								// -2: no se hace ninguna accion;  -1: auto;  >= 0: nivel de intensidad
	@JsonProperty(value = "Sequence")
	public List<VmsGeneralCommandsMessage>	sequence	= null;									// null: no se hace ninguna accion;  vacio: apagar
	@JsonProperty(value = "Priority")
	public int							priority		= -1;								// -1: ninguna accion;  > 0 : prioridad
	@JsonProperty(value = "Message time")
	public float						messageTime		= -1;								// -1: ninguna accion;  > 0 : tiempo de cada mensaje
	@JsonProperty(value = "Liberate")
	public int							liberate		= -1;								// -1: ninguna accion;  0: bloquear panel;  1: liberar panel
	@JsonProperty(value = "Strobos")
	public int							strobos		= -1;								// Indica el numero de strobos a producir (-1=sin accion)

	
	@Override
	@JsonIgnore
	public String getActionName() {
		return getActionName(null);
	}
	
	
	@Override
	@JsonIgnore
	public String getActionName(String language) {
		// Stays "?" when every field is at its no-action value, and is still passed to
		// Model.getMessage.
		String actionName = "?";
		
		// Checks run in a fixed order and each match overwrites the earlier label, so the last set
		// field wins: liberate, then sequence, flash frequency, flash, reset, blink and message
		// time, timeout, brightness. Example: brightness 50 with liberate 1 gives "Liberate".
		if (brightness==-1) actionName = "Brightness";
		else
		if (brightness>=0) actionName = "Brightness";
		
		if (timeout>=0) actionName = "Timeout";
		
		if (blinkOn>=0) actionName = "Configuration";
		
		if (blinkOff>=0) actionName = "Configuration";
		
		if (messageTime>0) actionName = "Configuration";
		
		switch(reset) {
		case 1:
			actionName = "Reset";
			break;
		}
		
		switch(flash) {
		case 0:
			actionName = "Deactivate flash";
			break;
		case 1:
			actionName = "Activate flash";
			break;
		}
		
		if (flashFrequency>=2)
			actionName = "Flash frequency";
		
		// Only an empty list counts as off here; a one-message list reads "Turn on" whatever its
		// document, unlike getDescription.
		if (sequence!=null) {
			if (sequence.size()==0)
				actionName = "Turn off";
			else
				actionName = "Turn on";
		}
		
		switch(liberate) {
		case 0:
			actionName = "Lock";
			break;
		case 1:
			actionName = "Liberate";
			break;
		}
				
		return Model.getMessage(language, actionName);
	}
	
	
	@Override
	@JsonIgnore
	public List<String> getActions() {
		return getActions(null);
	}
	
	
	@Override
	@JsonIgnore
	public List<String> getActions(String language) {
		List<String> result = new ArrayList<String>();
		
		// The nine keys are fixed and do not depend on this instance's fields; each is translated
		// in this order.
		List<String> listaActions = Arrays.asList("Configuration", "Reset", "Timeout", "Liberate", "Turn off", "Turn on", "Brightness", "Flash", "Flash frequency"); 
		for (String action : listaActions)
			result.add(Model.getMessage(language, action));
		
		return result;
	}
	
	
	@Override
	@JsonIgnore
	public List<String> getDescription(String language) {
		// Unlike getActionName, each set field adds its own line in a fixed order, so several
		// commands give several lines; all fields at defaults give an empty list.
		List<String> result = new ArrayList<String>();
		
		if (brightness==-1)
			result.add(Model.getMessage(language, "Brightness auto"));
		else
		if (brightness>=0)
			result.add(Model.getMessage(language, "Brightness manual")+", "+Model.getMessage(language, "Level")+" "+brightness+Model.getMessage(language, "%"));
		
		if (timeout>=0)
			result.add(Model.getMessage(language, "Communications timeout")+" "+timeout+" "+Model.getMessage(language, "minutes"));
		
		// blinkOn is a float, so a value of 2 prints as "2.0 s".
		if (blinkOn>=0)
			result.add(Model.getMessage(language, "Blink on time")+" "+blinkOn+" s");
		
		if (blinkOff>=0)
			result.add(Model.getMessage(language, "Blink off time")+" "+blinkOff+" s");
		
		if (messageTime>0)
			result.add(Model.getMessage(language, "Message time")+" "+messageTime+" s");
		
		switch(reset) {
		case 1:
			result.add(Model.getMessage(language, "Reset"));
			break;
		}
		
		switch(flash) {
		case 0:
			result.add(Model.getMessage(language, "Deactivate flash"));
			break;
		case 1:
			result.add(Model.getMessage(language, "Activate flash"));
			break;
		}
		
		// flashFrequency is in tenths of a second and divided as floats: 5 gives "0.5 s", 12 gives
		// "1.2 s".
		if (flashFrequency>=2)
			result.add(Model.getMessage(language, "Flash frequency")+" "+(float)flashFrequency/(float)10+" s");
		
		if (sequence!=null) {
			// An empty sequence, or a single message without document, turns the panel off
			if ((sequence.size()==0) || ((sequence.size()==1) && (sequence.get(0).document==null)))
				result.add(Model.getMessage(language, "Turn off"));
			else
				result.add(Model.getMessage(language, "Turn on"));
		}
		
		switch(liberate) {
		case 0:
			result.add(Model.getMessage(language, "Lock"));
			break;
		case 1:
			result.add(Model.getMessage(language, "Liberate"));
			break;
		}
		
		return result;
	}
	
	
	// Restores every field to its initializer value by copying from a new instance, so the idle
	// values live only in the field declarations.
	@JsonIgnore
	public void clear() {
		update(new VmsGeneralCommands());
	}
	
	
	// Copies all twelve fields this class declares; inherited DeviceCommands fields are untouched.
	// The sequence list reference is shared, not copied, so later changes show in both objects. A
	// null argument throws NullPointerException.
	@JsonIgnore
	public void update(VmsGeneralCommands vmsGeneralCommands) {
		blinkOff = vmsGeneralCommands.blinkOff;
		blinkOn = vmsGeneralCommands.blinkOn;
		brightness = vmsGeneralCommands.brightness;
		reset = vmsGeneralCommands.reset;
		timeout = vmsGeneralCommands.timeout;
		flash = vmsGeneralCommands.flash;
		flashFrequency = vmsGeneralCommands.flashFrequency;
		priority = vmsGeneralCommands.priority;
		messageTime = vmsGeneralCommands.messageTime;
		liberate = vmsGeneralCommands.liberate;
		strobos = vmsGeneralCommands.strobos;
		sequence = vmsGeneralCommands.sequence;
	}
}
