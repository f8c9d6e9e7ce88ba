package trax.skp5;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Vehicles of one class counted on one lane
 * 
 * <p>
 * Java class for CarClassMeasurement complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CarClassMeasurement"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="lane" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="carClass" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="count" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="averageSpeed" type="{http://www.w3.org/2001/XMLSchema}double"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CarClassMeasurement", propOrder = {
                                                    "lane",
                                                    "carClass",
                                                    "count",
                                                    "averageSpeed"
})
public class CarClassMeasurement {

    protected int lane;
    // Vehicle class number, from 0.
    protected int carClass;
    protected int count;
    // km/h, over the vehicles counted.
    protected double averageSpeed;

    /**
     * Gets the value of the lane property.
     * 
     */
    public int getLane() {
        return lane;
    }

    /**
     * Sets the value of the lane property.
     * 
     */
    public void setLane(int value) {
        this.lane = value;
    }

    /**
     * Gets the value of the carClass property.
     * 
     */
    public int getCarClass() {
        return carClass;
    }

    /**
     * Sets the value of the carClass property.
     * 
     */
    public void setCarClass(int value) {
        this.carClass = value;
    }

    /**
     * Gets the value of the count property.
     * 
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets the value of the count property.
     * 
     */
    public void setCount(int value) {
        this.count = value;
    }

    /**
     * Gets the value of the averageSpeed property.
     * 
     */
    public double getAverageSpeed() {
        return averageSpeed;
    }

    /**
     * Sets the value of the averageSpeed property.
     * 
     */
    public void setAverageSpeed(double value) {
        this.averageSpeed = value;
    }

}
