package trax.skp5;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Service endpoint interface of the SKP5 device web service.
 * 
 * <p>
 * Document/literal, bare: each message is one element of ObjectFactory, so the request element alone names the operation.
 * 
 */
@WebService(name = "SkpPortType", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
                ObjectFactory.class
})
public interface SkpPortType {

    /**
     * 
     * @param parameters
     * @return returns trax.skp5.CheckSkpStatusResponse
     */
    @WebMethod(action = "checkSkpStatus")
    @WebResult(name = "checkSkpStatusResponse", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol", partName = "parameters")
    public CheckSkpStatusResponse checkSkpStatus(
                                                 @WebParam(name = "checkSkpStatusRequest", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol", partName = "parameters") CheckSkpStatusRequest parameters);

    /**
     * 
     * @param parameters
     * @return returns trax.skp5.Response
     */
    @WebMethod(action = "skpAlarmEvent")
    @WebResult(name = "response", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol", partName = "parameters")
    public Response skpAlarmEvent(
                                  @WebParam(name = "skpAlarmRequest", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol", partName = "parameters") SkpAlarmRequest parameters);

    /**
     * 
     * @param parameters
     * @return returns trax.skp5.CheckSkpDataResponse
     */
    @WebMethod(action = "checkSkpData")
    @WebResult(name = "checkSkpDataResponse", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol", partName = "parameters")
    public CheckSkpDataResponse checkSkpData(
                                             @WebParam(name = "checkSkpDataRequest", targetNamespace = "http://traxelektronik.pl/trax/ws/protocol", partName = "parameters") CheckSkpDataRequest parameters);

}
