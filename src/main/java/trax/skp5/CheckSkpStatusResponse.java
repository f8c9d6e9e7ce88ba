package trax.skp5;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CheckSkpStatusResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CheckSkpStatusResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://traxelektronik.pl/trax/ws/protocol}HeaderResponse"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="skpStatus" type="{http://traxelektronik.pl/trax/ws/protocol}SkpStatus" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckSkpStatusResponse", propOrder = {
                                                       "skpStatus"
})
public class CheckSkpStatusResponse extends HeaderResponse {

    // Optional: a response whose statusCode reports an error carries no status.
    protected SkpStatus skpStatus;

    /**
     * Gets the value of the skpStatus property.
     * 
     * @return possible object is {@link SkpStatus }
     * 
     */
    public SkpStatus getSkpStatus() {
        return skpStatus;
    }

    /**
     * Sets the value of the skpStatus property.
     * 
     * @param value
     *            allowed object is {@link SkpStatus }
     * 
     */
    public void setSkpStatus(SkpStatus value) {
        this.skpStatus = value;
    }

}
