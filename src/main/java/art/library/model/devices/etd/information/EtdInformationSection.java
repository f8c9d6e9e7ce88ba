/*
 * Jackson-mapped record for one detector section, holding its number, description, direction,
 * grouped lane numbers, the kp it belongs to and optional RTZ settings; toString yields only the
 * number.
 */
package art.library.model.devices.etd.information;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.List;

@JsonRootName(value = "Etd information section")
public class EtdInformationSection {
	@JsonProperty(value = "Number")
	public int							number		= 0;
	@JsonProperty(value = "Description")
	public String						description	= null;
	@JsonProperty(value = "Direction")
	public String						direction	= null;						// Direccion
	/**
	 * Starts as an empty list rather than null, so code may iterate it before any lanes are added.
	 */
	@JsonProperty(value = "Lanes")
	public List<Integer> 				llane = new ArrayList<Integer>();
	@JsonProperty(value = "Kp direction")
	public int							kpDirection = 0;						// Sentido kp al que pertenece
	@JsonProperty(value = "Kp number")
	public int							kpNumber = 0;							// Numero de kp al que pertenece
	
	@JsonProperty(value = "Rtz section")
	public EtdInformationSection_RTZ 	rtz			= null;
	
	
	@Override
	@JsonIgnore
	public String toString() {
		return String.valueOf(number);
	}
}
