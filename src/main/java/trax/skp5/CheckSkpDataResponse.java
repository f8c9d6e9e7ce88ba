package trax.skp5;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CheckSkpDataResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CheckSkpDataResponse"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://traxelektronik.pl/trax/ws/protocol}HeaderResponse"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="skpData" type="{http://traxelektronik.pl/trax/ws/protocol}SkpData" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckSkpDataResponse", propOrder = {
                                                     "skpData"
})
public class CheckSkpDataResponse extends HeaderResponse {

    // Optional: a response whose statusCode reports an error carries no data.
    protected SkpData skpData;

    /**
     * Gets the value of the skpData property.
     * 
     * @return possible object is {@link SkpData }
     * 
     */
    public SkpData getSkpData() {
        return skpData;
    }

    /**
     * Sets the value of the skpData property.
     * 
     * @param value
     *            allowed object is {@link SkpData }
     * 
     */
    public void setSkpData(SkpData value) {
        this.skpData = value;
    }

}
