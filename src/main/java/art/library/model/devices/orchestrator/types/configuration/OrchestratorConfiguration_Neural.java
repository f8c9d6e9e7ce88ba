package art.library.model.devices.orchestrator.types.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Neural block of the orchestrator configuration. Nothing here reads its settings, so they are
 * accepted and left out when a stored configuration is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchestratorConfiguration_Neural {
}
