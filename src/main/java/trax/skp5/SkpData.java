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
 * Traffic measured between dateFrom and dateTo
 * 
 * <p>
 * Java class for SkpData complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SkpData"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="dateFrom" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *         &lt;element name="dateTo" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
 *         &lt;element name="carClassMeasurements" type="{http://traxelektronik.pl/trax/ws/protocol}CarClassMeasurementList"/&gt;
 *         &lt;element name="speedClassMeasurements" type="{http://traxelektronik.pl/trax/ws/protocol}SpeedClassMeasurementList"/&gt;
 *         &lt;element name="maxSpeed" type="{http://traxelektronik.pl/trax/ws/protocol}MaxSpeed" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SkpData", propOrder = {
                                        "dateFrom",
                                        "dateTo",
                                        "carClassMeasurements",
                                        "speedClassMeasurements",
                                        "maxSpeed"
})
public class SkpData {

    // Start and end of the measurement period that every measurement below belongs to.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateFrom;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTo;
    @XmlElement(required = true)
    protected CarClassMeasurementList carClassMeasurements;
    @XmlElement(required = true)
    protected SpeedClassMeasurementList speedClassMeasurements;
    // One entry for each lane.
    protected List<MaxSpeed> maxSpeed;

    /**
     * Gets the value of the dateFrom property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getDateFrom() {
        return dateFrom;
    }

    /**
     * Sets the value of the dateFrom property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setDateFrom(XMLGregorianCalendar value) {
        this.dateFrom = value;
    }

    /**
     * Gets the value of the dateTo property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getDateTo() {
        return dateTo;
    }

    /**
     * Sets the value of the dateTo property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setDateTo(XMLGregorianCalendar value) {
        this.dateTo = value;
    }

    /**
     * Gets the value of the carClassMeasurements property.
     * 
     * @return possible object is {@link CarClassMeasurementList }
     * 
     */
    public CarClassMeasurementList getCarClassMeasurements() {
        return carClassMeasurements;
    }

    /**
     * Sets the value of the carClassMeasurements property.
     * 
     * @param value
     *            allowed object is {@link CarClassMeasurementList }
     * 
     */
    public void setCarClassMeasurements(CarClassMeasurementList value) {
        this.carClassMeasurements = value;
    }

    /**
     * Gets the value of the speedClassMeasurements property.
     * 
     * @return possible object is {@link SpeedClassMeasurementList }
     * 
     */
    public SpeedClassMeasurementList getSpeedClassMeasurements() {
        return speedClassMeasurements;
    }

    /**
     * Sets the value of the speedClassMeasurements property.
     * 
     * @param value
     *            allowed object is {@link SpeedClassMeasurementList }
     * 
     */
    public void setSpeedClassMeasurements(SpeedClassMeasurementList value) {
        this.speedClassMeasurements = value;
    }

    /**
     * Gets the value of the maxSpeed property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the maxSpeed property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getMaxSpeed().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link MaxSpeed }
     * 
     * 
     */
    public List<MaxSpeed> getMaxSpeed() {
        if (maxSpeed == null) {
            maxSpeed = new ArrayList<MaxSpeed>();
        }
        return this.maxSpeed;
    }

}
