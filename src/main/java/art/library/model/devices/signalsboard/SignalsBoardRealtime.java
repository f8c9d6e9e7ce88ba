package art.library.model.devices.signalsboard;

import art.library.model.devices.DeviceRealtime;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Live state of a signals board.
 */
@JsonRootName(value = "Signals board realtime")
public class SignalsBoardRealtime extends DeviceRealtime {
}
