package trax.skp5;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * High/Low grade
 * 
 * <p>
 * Java class for HiLoType.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="HiLoType"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="HI"/&gt;
 *     &lt;enumeration value="LO"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "HiLoType")
@XmlEnum
public enum HiLoType {

    HI,
    LO;

    public String value() {
        return name();
    }

    public static HiLoType fromValue(String v) {
        return valueOf(v);
    }

}
