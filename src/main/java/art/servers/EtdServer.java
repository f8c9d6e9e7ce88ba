/*
 * Starts the ETD server process from main. It reads command-line flags into shared state, runs the
 * generic server pre- and post-initialisation around building the model, and installs the
 * listener. It then lets an optional detail JSON file replace the configured detail and fills any
 * missing DPS identifiers. Next it starts and registers one DPS controller per DPS entry and
 * starts the controller factory. Any exception on this path shows an error dialog with the stack
 * trace and ends the process.
 */
package art.servers;

import art.library.gui.flat.FlatDialog;
import art.library.interop.serialization.Serialization;
import art.servers.etdserver.configuration.Configuration;
import art.servers.etdserver.configuration.ConfigurationDPS;
import art.servers.etdserver.configuration.ConfigurationDetail;
import art.servers.etdserver.configuration.ConfigurationEtd;
import art.servers.etdserver.controller.ControllerDPS;
import art.servers.etdserver.controller.FactoryController;
import art.servers.etdserver.controller.ListenerImplementation;
import art.servers.etdserver.protocols.diamond.Test;
import art.servers.etdserver.protocols.sicdv.SicdvPDU;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class EtdServer extends Server {
    public static boolean generateAlways = false;

    public static void main(String args[]) {
        try {
            // The CRC table is filled before any controller exists, so SICDV frames built or
            // checked later find it ready.
            SicdvPDU.calculateCRCTable();
            // -dps only has to be present, while -device and -etdlog are read as parameter values.
            art.servers.etdserver.Shared.logDPS = existParameter(args, "-dps");
            art.servers.etdserver.Shared.deviceLog = getParameter(args, "-device");
            art.servers.etdserver.Shared.etdLog = getParameter(args, "-etdlog");

            Shared.setApplicationCode("APPLICATION_CODE_PLACEHOLDER");
            Shared.setApplicationName("art.servers.etdserver");

            // Runs before the model is built, because the model is constructed from
            // Shared.configuration.
            preinitialise(args, Configuration.class);

            Shared.model = new art.servers.etdserver.Model(Shared.configuration);

            postinitialise(args);

            Shared.controllerListener.setListenerImplementation(new ListenerImplementation());

            // The path is relative to the working directory; without the file, the detail loaded
            // with the configuration stays in place.
            File fileDetail = new File("art.servers.etdserver.detail.json");
            if (fileDetail.exists()) {
                ConfigurationDetail detail = Serialization.deserialize(ConfigurationDetail.class, fileDetail);
                ((Configuration) Shared.configuration).detail = detail;
            }
            for (ConfigurationEtd config : ((Configuration) Shared.configuration).detail.letd) {
                // For example, identifier etd-07 gives dpsIdentifier dps-07; replaceAll treats
                // etd- as a pattern and replaces every match.
                if (config.dpsIdentifier == null)
                    config.dpsIdentifier = config.identifier.replaceAll("etd-", "dps-");
            }

            generateAlways = existParameter(args, "-generateAlways");

            for (ConfigurationDPS configurationDPS : ((Configuration) Shared.configuration).detail.ldps) {
                ControllerDPS controllerDPS = new ControllerDPS(configurationDPS);
                controllerDPS.start();
                art.servers.etdserver.Shared.lcontrollerDPS.add(controllerDPS);
            }

            Shared.factory = new FactoryController();
            Shared.factory.start();

            // Errors from the test are swallowed so the server keeps running.
            if (existParameter(args, "-reboot")) {
                try {
                    new Test().start();
                } catch (Exception exception) {
                }
            }
        } catch (Exception exception) {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            FlatDialog.showDialog(null, Shared.getMessage("Error"), exception.getMessage() + "\n\n" + sw.toString(), true, (byte) 0);
            System.exit(0);
        }
    }
}
