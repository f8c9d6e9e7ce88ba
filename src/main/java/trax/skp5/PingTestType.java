package trax.skp5;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * How a notify target is checked before it is notified: not at all, by an ICMP echo or by a pingRequest
 * 
 * <p>
 * Java class for pingTestType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="pingTestType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="NONE"/&gt;
 *     &lt;enumeration value="ICMP"/&gt;
 *     &lt;enumeration value="SOAP"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "pingTestType")
@XmlEnum
public enum PingTestType {

    NONE,
    ICMP,
    SOAP;

    public String value() {
        return name();
    }

    public static PingTestType fromValue(String v) {
        return valueOf(v);
    }

}
