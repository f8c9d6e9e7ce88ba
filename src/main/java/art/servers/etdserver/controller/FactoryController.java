/*
 * Creates and starts the controller thread for an etd device, choosing the controller class from
 * the device's protocol string. addController first returns a controller already known for the
 * device's identifier; otherwise it applies an optional single-device filter, fills missing speed
 * limits or default classifications for some protocols, constructs the controller, adds it to the
 * shared controller list and starts it. A device with an unknown protocol gets no controller and
 * null is returned. getSpeedLimit supplies a fixed limit for known identifiers and 70 otherwise.
 */
package art.servers.etdserver.controller;

import art.library.model.devices.Device;
import art.library.model.devices.etd.Etd;
import art.library.model.devices.etd.information.EtdClassification;
import art.servers.Shared;
import art.servers.controller.ControllerDevice;
import art.servers.etdserver.configuration.Configuration;
import art.servers.etdserver.configuration.ConfigurationDetail_Etd;
import art.servers.etdserver.controller.ADR5K.ControllerEtdDgtEruADR5K;

public class FactoryController extends art.servers.controller.FactoryController {

    public FactoryController() {
        // Sets the name of this factory; the base class is not shown here.
        setName("Factory Controller");
    }

    @Override
    public ControllerDevice addController(Device device) {
        // controller device
        ControllerDevice controller = null;

        // run fabrica
        try {
            // find controller for device
            ControllerEtd controllerEtd = (ControllerEtd) Shared.getDeviceController(device.getIdentifier());
            // A controller found under the same identifier is returned as is, so the same device
            // never gets a second controller; if the lookup throws or the result is not a
            // ControllerEtd, the code falls through and creates a new one.
            return controllerEtd;
        } catch (Exception cause) {
            // nothing
        }

        // criar controlador
        try {
            // converter etd
            Etd etd = (Etd) device;

            // mensagem de entrada
            Shared.println("Factory", "2.add: " + etd.getIdentifier() + " - " + etd.getDeviceInformation().protocol);

            // validar etd
            if (art.servers.etdserver.Shared.etdLog != null && !art.servers.etdserver.Shared.etdLog.equalsIgnoreCase(etd.getIdentifier())) {
                // When the etd server's etdLog is set, only the device whose identifier equals it
                // (case-insensitively) gets a controller, and every other device gets null; this
                // is the etd server's Shared, not the art.servers Shared imported above.
                return controller;
            }

            // add etd controller
            if (etd.getDeviceInformation().protocol.equalsIgnoreCase("SKP3")) {
                // speed limit
                if (etd.getDeviceInformation().speedLimit <= 0) {
                    // A speed limit of zero or less counts as not configured and is replaced by
                    // the per-identifier value; the change is made on the device object itself
                    // before the controller is built, so the controller sees it.
                    etd.getDeviceInformation().speedLimit = this.getSpeedLimit(etd.getIdentifier());
                }

                // controller
                controller = new ControllerSKP3(etd);
                // The controller is listed before it is started, so it is registered even if
                // starting fails afterwards.
                Shared.lcontroller.add(controller);
                // start() runs the controller's run() on its own thread; addController returns
                // without waiting for it.
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("SKP5")) {
                // speed limit
                if (etd.getDeviceInformation().speedLimit <= 0) {
                    // Same fallback as above: only a limit of zero or less is replaced.
                    etd.getDeviceInformation().speedLimit = this.getSpeedLimit(etd.getIdentifier());
                }

                // controller
                controller = new ControllerSKP5(etd);
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("DIAMOND")) {
                // speed limit
                if (etd.getDeviceInformation().speedLimit <= 0) {
                    // This protocol also needs a positive speed limit before its controller is
                    // built.
                    etd.getDeviceInformation().speedLimit = this.getSpeedLimit(etd.getIdentifier());
                }

                // controller
                controller = new ControllerDiamond(etd);
                // Each branch repeats the same three steps: build, add to lcontroller, start.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("DIAMOND-RAW")) {
                // controller
                controller = new ControllerDiamondRaw(etd);
                // This protocol gets no speed limit fallback, unlike the one before it.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("M-CONTROLLER")) {
                // lista de classificacoes
                try {
                    // An empty length classification list gets one class covering 0 to 9999, so
                    // every vehicle falls into class 1.
                    if (etd.getDeviceInformation().lLengthClassification.size() == 0) {
                        EtdClassification classification = new EtdClassification();
                        classification.identifier = 1;
                        classification.lowerLimit = 0.0f;
                        classification.upperLimit = 9999.0f;
                        etd.getDeviceInformation().lLengthClassification.add(classification);
                    }
                    // An empty speed classification list gets one class covering 0 to 255, again a
                    // single class with identifier 1.
                    if (etd.getDeviceInformation().lSpeedClassification.size() == 0) {
                        EtdClassification classification = new EtdClassification();
                        classification.identifier = 1;
                        classification.lowerLimit = 0.0f;
                        classification.upperLimit = 255.0f;
                        etd.getDeviceInformation().lSpeedClassification.add(classification);
                    }
                } catch (Exception cause) {
                    // nothing
                }

                // controller
                controller = new ControllerMController(etd);
                // The controller is created even if filling the classification lists threw, since
                // that failure is dropped by the catch above.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("RTMS")) {
                // controller
                controller = new ControllerRTMS(etd);
                // Controllers in this and several other branches get only the etd, with no speed
                // limit or classification defaults.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("DIAMONDV")) {
                // speed limit
                if (etd.getDeviceInformation().speedLimit <= 0) {
                    // Fallback for a speed limit of zero or less, as in the branches above.
                    etd.getDeviceInformation().speedLimit = this.getSpeedLimit(etd.getIdentifier());
                }

                // controller
                controller = new ControllerVirtualEtd(etd);
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("DGT ERU")) {
                // controller
                controller = new ControllerEtdDgtEru(etd);
                // This controller takes the etd alone; the two branches after it also take
                // configuration detail.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("DGT ERU ADR5K")) {
                // configurazione
                ConfigurationDetail_Etd detailEtd = ((Configuration) Shared.configuration).detail.getConfigurationEtd_SCP(etd.getIdentifier());

                // controller
                controller = new ControllerEtdDgtEruADR5K(etd, detailEtd);
                // The configuration detail is looked up by the etd identifier in the server
                // Configuration and handed to the controller together with the etd.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("DGT ERU SPI")) {
                // configurazione
                ConfigurationDetail_Etd detailEtd = ((Configuration) Shared.configuration).detail.getConfigurationEtd_SCP(etd.getIdentifier());

                // controller
                controller = new ControllerEtdDgtEru_SPI(etd, detailEtd);
                // Uses the same configuration lookup as the branch above but a different
                // controller class.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("DPS")) {
                // controller
                controller = new ControllerEtdDPS(etd);
                // Registered and started in the same way as the other branches.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("SICK LIDAR")) {
                // controller
                controller = new Controller_SICK_LIDAR(etd);
                // This is the lidar controller: it reads its detectors from the etd's connection
                // information, so no extra setup is done here.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("RTZ-CONTROLLER")) {
                // lista de classificacoes
                try {
                    // Same default classifications as the earlier branch: one length class 0 to
                    // 9999 when the list is empty.
                    if (etd.getDeviceInformation().lLengthClassification.size() == 0) {
                        EtdClassification classification = new EtdClassification();
                        classification.identifier = 1;
                        classification.lowerLimit = 0.0f;
                        classification.upperLimit = 9999.0f;
                        etd.getDeviceInformation().lLengthClassification.add(classification);
                    }
                    if (etd.getDeviceInformation().lSpeedClassification.size() == 0) {
                        EtdClassification classification = new EtdClassification();
                        classification.identifier = 1;
                        classification.lowerLimit = 0.0f;
                        classification.upperLimit = 255.0f;
                        etd.getDeviceInformation().lSpeedClassification.add(classification);
                    }
                } catch (Exception cause) {
                    // nothing
                }

                // controller
                controller = new ControllerRTZController(etd);
                // Built after the default classifications have been filled in, as in the earlier
                // branch.
                Shared.lcontroller.add(controller);
                controller.start();
            } else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("SICDV")) {
                // lista de classificacoes
                try {
                    // A third protocol that also receives the single default length and speed
                    // classes.
                    if (etd.getDeviceInformation().lLengthClassification.size() == 0) {
                        EtdClassification classification = new EtdClassification();
                        classification.identifier = 1;
                        classification.lowerLimit = 0.0f;
                        classification.upperLimit = 9999.0f;
                        etd.getDeviceInformation().lLengthClassification.add(classification);
                    }
                    if (etd.getDeviceInformation().lSpeedClassification.size() == 0) {
                        EtdClassification classification = new EtdClassification();
                        classification.identifier = 1;
                        classification.lowerLimit = 0.0f;
                        classification.upperLimit = 255.0f;
                        etd.getDeviceInformation().lSpeedClassification.add(classification);
                    }
                } catch (Exception cause) {
                    // nothing
                }

                // controller
                controller = new ControllerSICDV(etd);
                // Registered and started once the classification lists hold at least one class
                // each.
                Shared.lcontroller.add(controller);
                controller.start();
            } // HICKVISION
            else if (etd.getDeviceInformation().protocol.equalsIgnoreCase("HICKVISION")) {
                // controller
                controller = new ControllerHICKVISION(etd);
                // This is the last protocol string checked; any protocol that matches none of the
                // branches leaves controller null.
                Shared.lcontroller.add(controller);
                controller.start();
            }
        } catch (Exception cause) {
            // Any failure is traced and swallowed; a controller built before the failure is still
            // returned, otherwise null.
            Shared.printstack("Factory", cause);
        }

        // return
        return controller;
    }

    /**
     * Removal does nothing here; the base factory has already taken the stopped controller out of
     * lcontroller.
     */
    @Override
    public void removeController(ControllerDevice controllerDevice) {
        // nothing
    }

    // velocidades por etd
    private int getSpeedLimit(String etdIdentifier) {
        // The identifiers are compared case-insensitively one after another, and the first match
        // decides the limit.
        try {
            // Only the identifier decides the limit; no other device data is read.
            if (etdIdentifier.equalsIgnoreCase("etd-krzewica-1")) {
                return 90;
            } else if (etdIdentifier.equalsIgnoreCase("etd-terespol-1")) {
                return 90;
            } else if (etdIdentifier.equalsIgnoreCase("etd-wólkaokopska-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-żyrzyn-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-piaski-1")) {
                return 50;
            } else if (etdIdentifier.equalsIgnoreCase("etd-łopienniknadrzeczny-1")) {
                return 50;
            } else if (etdIdentifier.equalsIgnoreCase("etd-izbica-1")) {
                return 50;
            } else if (etdIdentifier.equalsIgnoreCase("etd-łabuniereforma-1")) {
                return 50;
            } else if (etdIdentifier.equalsIgnoreCase("etd-polanówka-1")) {
                return 50;
            } else if (etdIdentifier.equalsIgnoreCase("etd-hrebenne-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-międzyrzecpodlaski-1")) {
                return 100;
            } else if (etdIdentifier.equalsIgnoreCase("etd-radzyńpodlaski-1")) {
                return 90;
            } else if (etdIdentifier.equalsIgnoreCase("etd-sobieszyn-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-annopol-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-szczebrzeszyn-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-miączyn-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-łęczna-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-włodawa-1")) {
                return 50;
            } else if (etdIdentifier.equalsIgnoreCase("etd-wisznice-1")) {
                return 70;
            } else if (etdIdentifier.equalsIgnoreCase("etd-sławatycze-1")) {
                return 50;
            } else if (etdIdentifier.equalsIgnoreCase("etd-staraprawda-1")) {
                return 60;
            }

            // default
            return 70;
        } catch (Exception cause) {
            // A null identifier makes equalsIgnoreCase throw, which ends here with the same
            // default of 70 as an unknown identifier.
            cause.printStackTrace();
            return 70;
        }
    }
}
