package trax.skp5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * Client side of the SKP5 device web service.
 * 
 * <p>
 * No WSDL document comes with the device: the service description is written from the annotations of {@link SkpPortType } (one document/literal
 * operation for each method), and the caller points the port at the device through BindingProvider.ENDPOINT_ADDRESS_PROPERTY.
 * 
 */
@WebServiceClient(name = "SkpPortTypeService", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol")
public class SkpPortTypeService extends Service {

    private final static String NAMESPACE = "http://traxelektronik.pl/trax/ws/protocol";
    private final static QName SKPPORTTYPESERVICE_QNAME = new QName(NAMESPACE, "SkpPortTypeService");
    private final static QName SKPPORTTYPEPORT_QNAME = new QName(NAMESPACE, "SkpPortTypePort");
    private static URL SKPPORTTYPESERVICE_WSDL_LOCATION = null;

    public SkpPortTypeService() {
        super(getWsdlLocation(), SKPPORTTYPESERVICE_QNAME);
    }

    /**
     * 
     * @return returns SkpPortType
     */
    @WebEndpoint(name = "SkpPortTypePort")
    public SkpPortType getSkpPortType() {
        return super.getPort(SKPPORTTYPEPORT_QNAME, SkpPortType.class);
    }

    // The runtime builds a client from a WSDL document only, so the description of SkpPortType is
    // written once to a temporary file and its location reused by every instance.
    private static synchronized URL getWsdlLocation() {
        if (SKPPORTTYPESERVICE_WSDL_LOCATION == null) {
            try {
                File file = File.createTempFile("SkpPortTypeService", ".wsdl");
                file.deleteOnExit();
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    writer.write(getWsdl());
                }
                SKPPORTTYPESERVICE_WSDL_LOCATION = file.toURI().toURL();
            } catch (Exception exception) {
                throw new WebServiceException(exception);
            }
        }
        return SKPPORTTYPESERVICE_WSDL_LOCATION;
    }

    // WSDL 1.1 of SkpPortType: SOAP 1.1 over HTTP, document/literal, each message a single part
    // holding the element named by @WebParam or @WebResult. The address is a placeholder, replaced
    // by the caller's endpoint address.
    private static String getWsdl() {
        StringBuilder messages = new StringBuilder();
        StringBuilder operations = new StringBuilder();
        StringBuilder bindings = new StringBuilder();
        for (Method method : SkpPortType.class.getMethods()) {
            WebMethod webMethod = method.getAnnotation(WebMethod.class);
            WebParam webParam = (WebParam) method.getParameterAnnotations()[0][0];
            WebResult webResult = method.getAnnotation(WebResult.class);
            String name = method.getName();
            messages.append("<message name=\"" + name + "\"><part name=\"" + webParam.partName() + "\" element=\"tns:" + webParam.name() + "\"/></message>\n");
            messages.append("<message name=\"" + name + "Response\"><part name=\"" + webResult.partName() + "\" element=\"tns:" + webResult.name() + "\"/></message>\n");
            operations.append("<operation name=\"" + name + "\"><input message=\"tns:" + name + "\"/><output message=\"tns:" + name + "Response\"/></operation>\n");
            bindings.append("<operation name=\"" + name + "\"><soap:operation soapAction=\"" + webMethod.action() + "\"/>"
                            + "<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:tns=\"" + NAMESPACE + "\""
               + " targetNamespace=\"" + NAMESPACE + "\" name=\"SkpPortTypeService\">\n"
               + messages
               + "<portType name=\"SkpPortType\">\n" + operations + "</portType>\n"
               + "<binding name=\"SkpPortTypePortBinding\" type=\"tns:SkpPortType\">\n"
               + "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\" style=\"document\"/>\n" + bindings + "</binding>\n"
               + "<service name=\"SkpPortTypeService\"><port name=\"SkpPortTypePort\" binding=\"tns:SkpPortTypePortBinding\">"
               + "<soap:address location=\"http://127.0.0.1/\"/></port></service>\n"
               + "</definitions>\n";
    }

}
