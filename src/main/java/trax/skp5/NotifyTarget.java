package trax.skp5;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for NotifyTarget complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="NotifyTarget"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="url" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="authorization" type="{urn:skp5dev}Authorization"/&gt;
 *         &lt;element name="ping" type="{urn:skp5dev}pingTestType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotifyTarget", propOrder = {
                                             "url",
                                             "authorization",
                                             "ping"
})
public class NotifyTarget {

    // All three elements are required by the schema and follow the order url, authorization, ping.
    @XmlElement(required = true)
    protected String url;
    @XmlElement(required = true)
    protected Authorization authorization;
    // The enum is bound as an xsd:string, so its XML form is the string value of the constant.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected PingTestType ping;

    /**
     * Gets the value of the url property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Gets the value of the authorization property.
     * 
     * @return possible object is {@link Authorization }
     * 
     */
    public Authorization getAuthorization() {
        return authorization;
    }

    /**
     * Sets the value of the authorization property.
     * 
     * @param value
     *            allowed object is {@link Authorization }
     * 
     */
    public void setAuthorization(Authorization value) {
        this.authorization = value;
    }

    /**
     * Gets the value of the ping property.
     * 
     * @return possible object is {@link PingTestType }
     * 
     */
    public PingTestType getPing() {
        return ping;
    }

    /**
     * Sets the value of the ping property.
     * 
     * @param value
     *            allowed object is {@link PingTestType }
     * 
     */
    public void setPing(PingTestType value) {
        this.ping = value;
    }

}
