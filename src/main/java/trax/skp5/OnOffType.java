package trax.skp5;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * On/Off grade
 * 
 * <p>
 * Java class for OnOffType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="OnOffType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="ON"/&gt;
 *     &lt;enumeration value="OFF"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "OnOffType")
@XmlEnum
public enum OnOffType {

    ON,
    OFF;

    public String value() {
        return name();
    }

    public static OnOffType fromValue(String v) {
        return valueOf(v);
    }

}
