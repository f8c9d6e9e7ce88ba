package art.library.vmsboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Content shown on a message board. It is carried as it is by automation rules and VMS commands;
 * nothing here reads its parts, so unknown properties are accepted when a stored document is read.
 */
@JsonRootName(value = "Board document")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BoardDocument {
}
