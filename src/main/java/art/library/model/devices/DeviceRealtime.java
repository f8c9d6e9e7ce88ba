/*
 * Base type for live device state sent and received as JSON, holding an identifier and the time of
 * the latest update. Jackson writes each registered subtype wrapped in an object keyed by its
 * name, so a BarrierRealtime is written as {"Barrier realtime": {...}}, and reads that key back to
 * choose the class. The update time is kept as a long and appears in JSON only as a string,
 * converted by Device.getDate on output and Device.getTimestamp on input. Both setters let the
 * stored time only move forward or stay the same.
 */
package art.library.model.devices;

import art.library.model.devices.OS.watchdog.WatchdogRealtime;
import art.library.model.devices.aid.AidRealtime;
import art.library.model.devices.application.ApplicationRealtime;
import art.library.model.devices.audio.PA.PaRealtime;
import art.library.model.devices.automation.AutomationRealtime;
import art.library.model.devices.barrier.BarrierRealtime;
import art.library.model.devices.bollard.BollardRealtime;
import art.library.model.devices.cctv.mura.MuraRealtime;
import art.library.model.devices.colors.controller.M.M_ControllerRealtime;
import art.library.model.devices.colors.controller.RTZ32.RTZ32_ControllerRealtime;
import art.library.model.devices.dps.DPSRealtime;
import art.library.model.devices.electricity.ups.UpsRealtime;
import art.library.model.devices.etd.EtdRealtime;
import art.library.model.devices.gis.wms.WmsLayerRealtime;
import art.library.model.devices.gost.access.AccessEnforcementRealtime;
import art.library.model.devices.gost.red.RedEnforcementRealtime;
import art.library.model.devices.lighting.citilux.CitiluxRealtime;
import art.library.model.devices.lighting.lightstuds.LightStudsRealtime;
import art.library.model.devices.lpr.chronos.ChronosRealtime;
import art.library.model.devices.network.node.NetworkNodeRealtime;
import art.library.model.devices.orchestrator.OrchestratorRealtime;
import art.library.model.devices.parking.ParkingRealtime;
import art.library.model.devices.rzeszow.customs.CustomsRealtime;
import art.library.model.devices.signalsboard.SignalsBoardRealtime;
import art.library.model.devices.ticketmachine.TicketMachineRealtime;
import art.library.model.devices.traveltime.route.RouteRealtime;
import art.library.model.devices.traveltime.segment.SegmentRealtime;
import art.library.model.devices.tunnel.enviromental.anemometer.AnemometerRealtime;
import art.library.model.devices.tunnel.enviromental.co.CoRealtime;
import art.library.model.devices.tunnel.enviromental.no.NoRealtime;
import art.library.model.devices.tunnel.enviromental.opacimeter.OpacimeterRealtime;
import art.library.model.devices.vehicle.VehicleRealtime;
import art.library.model.devices.vms.banner.BannerRealtime;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * WRAPPER_OBJECT places the type name as the single key around the object's properties rather than
 * adding it as a property.
 */
@JsonTypeInfo(
        include = JsonTypeInfo.As.WRAPPER_OBJECT,
        use = JsonTypeInfo.Id.NAME)
@JsonSubTypes({
    // A subtype must be listed here for its wrapper key to be recognised on input. The names
    // "AccessEnforcement realtime" and "SpeedEnforcement realtime" both read into
    // AccessEnforcementRealtime.
    @JsonSubTypes.Type(value = BarrierRealtime.class, name = "Barrier realtime"),
    @JsonSubTypes.Type(value = DPSRealtime.class, name = "DPS realtime"),
    @JsonSubTypes.Type(value = CustomsRealtime.class, name = "Customs realtime"),
    @JsonSubTypes.Type(value = ParkingRealtime.class, name = "Parking realtime"),
    @JsonSubTypes.Type(value = EtdRealtime.class, name = "Etd realtime"),
    @JsonSubTypes.Type(value = M_ControllerRealtime.class, name = "Controller realtime"),
    @JsonSubTypes.Type(value = RTZ32_ControllerRealtime.class, name = "RTZ32_Controller realtime"),
    @JsonSubTypes.Type(value = UpsRealtime.class, name = "Ups realtime"),
    @JsonSubTypes.Type(value = MuraRealtime.class, name = "Mura realtime"),
    @JsonSubTypes.Type(value = AidRealtime.class, name = "Aid realtime"),
    @JsonSubTypes.Type(value = PaRealtime.class, name = "Pa realtime"),
    @JsonSubTypes.Type(value = TicketMachineRealtime.class, name = "TicketMachine realtime"),
    @JsonSubTypes.Type(value = BannerRealtime.class, name = "Banner realtime"),
    @JsonSubTypes.Type(value = WmsLayerRealtime.class, name = "WmsLayer realtime"),
    @JsonSubTypes.Type(value = VehicleRealtime.class, name = "Vehicle realtime"),
    @JsonSubTypes.Type(value = SignalsBoardRealtime.class, name = "Signals board realtime"),
    @JsonSubTypes.Type(value = NetworkNodeRealtime.class, name = "NetworkNode realtime"),
    @JsonSubTypes.Type(value = SegmentRealtime.class, name = "Segment realtime"),
    @JsonSubTypes.Type(value = RouteRealtime.class, name = "Route realtime"),
    @JsonSubTypes.Type(value = AnemometerRealtime.class, name = "Anemometer realtime"),
    @JsonSubTypes.Type(value = OpacimeterRealtime.class, name = "Opacimeter realtime"),
    @JsonSubTypes.Type(value = LightStudsRealtime.class, name = "LightStuds realtime"),
    @JsonSubTypes.Type(value = CitiluxRealtime.class, name = "Citilux realtime"),
    @JsonSubTypes.Type(value = CoRealtime.class, name = "CO realtime"),
    @JsonSubTypes.Type(value = NoRealtime.class, name = "NO realtime"),
    @JsonSubTypes.Type(value = WatchdogRealtime.class, name = "Watchdog realtime"),
    @JsonSubTypes.Type(value = BollardRealtime.class, name = "Bollard realtime"),
    @JsonSubTypes.Type(value = RedEnforcementRealtime.class, name = "RedEnforcement realtime"),
    @JsonSubTypes.Type(value = AccessEnforcementRealtime.class, name = "AccessEnforcement realtime"),
    @JsonSubTypes.Type(value = AccessEnforcementRealtime.class, name = "SpeedEnforcement realtime"),
    @JsonSubTypes.Type(value = ApplicationRealtime.class, name = "Application realtime"),
    @JsonSubTypes.Type(value = ChronosRealtime.class, name = "Chronos realtime"),
    @JsonSubTypes.Type(value = OrchestratorRealtime.class, name = "Orchestrator realtime"),
    @JsonSubTypes.Type(value = AutomationRealtime.class, name = "Automation realtime")
})
@JsonPropertyOrder({
    "Identifier",
    "Last timestamp update"
})
public class DeviceRealtime {

    // Written first, ahead of the timestamp and any subtype properties, as set by the property
    // order.
    @JsonProperty("Identifier")
    public String identifier = null;

    // Ignored so the timestamp is written once, as the formatted string from the getter, instead
    // of also as a raw number.
    @JsonIgnore
    public long lastTimestampUpdate = 0;

    @JsonProperty("Last timestamp update")
    public String getDateInformationUpdate() {
        // Formats the stored epoch value; the string form is whatever Device.getDate produces.
        return Device.getDate(lastTimestampUpdate);
    }

    @JsonProperty("Last timestamp update")
    public void setLastTimestampUpdate(String date) {
        // Example: stored 5000 and parsed 8000 gives 8000, parsed 3000 keeps 5000, and a parsed
        // value of 0 or below keeps 5000.
        long timestamp = Device.getTimestamp(date);
        lastTimestampUpdate = timestamp > 0 ? Math.max(lastTimestampUpdate, timestamp) : lastTimestampUpdate;
        setLastTimestampUpdate(lastTimestampUpdate);
    }

    @JsonIgnore
    public void setLastTimestampUpdate(long timestamp) {
        // Out-of-order updates cannot move the time backwards: with 5000 stored, 4000 is ignored
        // and 6000 is taken.
        lastTimestampUpdate = timestamp > 0 ? Math.max(lastTimestampUpdate, timestamp) : lastTimestampUpdate;
    }

    @JsonIgnore
    public long getLastTimestampUpdate() {
        return lastTimestampUpdate;
    }

    // No-argument constructor lets Jackson create instances before filling fields and setters.
    public DeviceRealtime() {
    }

    public DeviceRealtime(String identifier) {
        // The timestamp stays 0, so the first positive update is always accepted.
        this.identifier = identifier;
    }
}
