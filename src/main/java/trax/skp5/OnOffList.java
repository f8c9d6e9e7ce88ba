package trax.skp5;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * On/Off grade
 * 
 * 
 * <p>
 * Java class for OnOffList complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="OnOffList"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="value"&gt;
 *         &lt;/element&gt;
*           &lt;simpleType&gt;
 *             &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *               &lt;pattern value="ON|OFF"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
       
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OnOffList", propOrder = {
                                          "value"
})
public class OnOffList {

    // Each entry is written as its own value element, and the entries are limited by the schema to
    // ON or OFF.
    @XmlSchemaType(name = "string")
    protected List<OnOffType> value;

    /**
     * Gets the value of the value property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the value property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link OnOffType }
     * 
     * 
     */
    public List<OnOffType> getValue() {
        // The list is created on first access, so this getter never returns null; it returns the
        // live list, which is why there is no setter.
        if (value == null) {
            value = new ArrayList<OnOffType>();
        }
        return this.value;
    }

}
