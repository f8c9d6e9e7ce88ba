package trax.skp5;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 * State of the device and its alarms at dateTime
 * 
 * <p>
 * Java class for SkpStatus complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SkpStatus"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="dateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *         &lt;element name="upstreamVehicleAlarm" type="{http://traxelektronik.pl/trax/ws/protocol}UpstreamVehicleAlarm" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="skpDoorOpenAlarm" type="{http://traxelektronik.pl/trax/ws/protocol}SkpDoorOpenAlarm"/&gt;
 *         &lt;element name="skpPowerSupplyAlarm" type="{http://traxelektronik.pl/trax/ws/protocol}SkpPowerSupplyAlarm"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SkpStatus", propOrder = {
                                          "dateTime",
                                          "upstreamVehicleAlarm",
                                          "skpDoorOpenAlarm",
                                          "skpPowerSupplyAlarm"
})
public class SkpStatus {

    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTime;
    // One entry for each lane that watches for vehicles driving against the traffic.
    protected List<UpstreamVehicleAlarm> upstreamVehicleAlarm;
    @XmlElement(required = true)
    protected SkpDoorOpenAlarm skpDoorOpenAlarm;
    @XmlElement(required = true)
    protected SkpPowerSupplyAlarm skpPowerSupplyAlarm;

    /**
     * Gets the value of the dateTime property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }

    /**
     * Sets the value of the dateTime property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setDateTime(XMLGregorianCalendar value) {
        this.dateTime = value;
    }

    /**
     * Gets the value of the upstreamVehicleAlarm property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the upstreamVehicleAlarm property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getUpstreamVehicleAlarm().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link UpstreamVehicleAlarm }
     * 
     * 
     */
    public List<UpstreamVehicleAlarm> getUpstreamVehicleAlarm() {
        if (upstreamVehicleAlarm == null) {
            upstreamVehicleAlarm = new ArrayList<UpstreamVehicleAlarm>();
        }
        return this.upstreamVehicleAlarm;
    }

    /**
     * Gets the value of the skpDoorOpenAlarm property.
     * 
     * @return possible object is {@link SkpDoorOpenAlarm }
     * 
     */
    public SkpDoorOpenAlarm getSkpDoorOpenAlarm() {
        return skpDoorOpenAlarm;
    }

    /**
     * Sets the value of the skpDoorOpenAlarm property.
     * 
     * @param value
     *            allowed object is {@link SkpDoorOpenAlarm }
     * 
     */
    public void setSkpDoorOpenAlarm(SkpDoorOpenAlarm value) {
        this.skpDoorOpenAlarm = value;
    }

    /**
     * Gets the value of the skpPowerSupplyAlarm property.
     * 
     * @return possible object is {@link SkpPowerSupplyAlarm }
     * 
     */
    public SkpPowerSupplyAlarm getSkpPowerSupplyAlarm() {
        return skpPowerSupplyAlarm;
    }

    /**
     * Sets the value of the skpPowerSupplyAlarm property.
     * 
     * @param value
     *            allowed object is {@link SkpPowerSupplyAlarm }
     * 
     */
    public void setSkpPowerSupplyAlarm(SkpPowerSupplyAlarm value) {
        this.skpPowerSupplyAlarm = value;
    }

}
