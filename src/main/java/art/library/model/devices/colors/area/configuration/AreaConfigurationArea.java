/*
 * Jackson-mapped configuration of an area: subareas, junctions, strategies, routes, measurement
 * points and per-day calendar strategies. Lookups are linear scans, identifiers compared ignoring
 * case, and most wrap the scan in a catch that turns any exception into null, false or an empty
 * list. Calendar entries are keyed by "ddMMyyyy" text made from a timestamp in the JVM default
 * zone, so add, get and remove agree whenever their timestamps fall on the same local day.
 * sortRoute rewrites a route's junction list in travel order by following each access's
 * junctionFrom link.
 */
package art.library.model.devices.colors.area.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AreaConfigurationArea {
	
	@JsonProperty("Default strategy")
	public int defaultStrategy = 0;
	
	@JsonProperty("Subareas")
	public List<AreaConfigurationSubarea> lsubarea = new ArrayList<AreaConfigurationSubarea>();
	
	@JsonProperty("Junctions")
	public List<AreaConfigurationJunction> ljunction = new ArrayList<AreaConfigurationJunction>();
	
	@JsonProperty("Strategies")
	public List<AreaConfigurationStrategy> lstrategy = new ArrayList<AreaConfigurationStrategy>();
	
	@JsonProperty("Routes")
	public List<AreaConfigurationRoute> lroute = new ArrayList<AreaConfigurationRoute>();
	
	@JsonProperty("Measurement points")
	public List<AreaConfigurationMeasurementPoint> lmeasurementPoint = new ArrayList<AreaConfigurationMeasurementPoint>();
	
	/**
	 * Keys are "ddMMyyyy", so characters 4 to 8 hold the year, which getCalendarsStrategies
	 * depends on.
	 */
	@JsonProperty("Calendars")
	public HashMap<String,AreaConfigurationCalendarStrategy> mstrategyCalendar = new HashMap<String,AreaConfigurationCalendarStrategy>();
	
	@JsonIgnore
	public void addJunction(String identifier, String controller, int subcontroller) {
		// A junction whose identifier already exists, ignoring case, is silently not added; the
		// first one stays.
		if (!this.existsJunction(identifier)) {
			AreaConfigurationJunction junction = new AreaConfigurationJunction(identifier, controller, subcontroller);
			this.ljunction.add(junction);
		}
	}
	
	@JsonIgnore
	public AreaConfigurationCalendarStrategy getCalendarStrategy(long timestamp) {
		try {
			SimpleDateFormat format1 = new SimpleDateFormat("ddMMyyyy");
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp);
			// The Calendar round trip gives back the same millis, so any time within a local day
			// finds that day's entry; no entry gives null.
			return mstrategyCalendar.get(format1.format(calendar.getTimeInMillis())); 
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public List<AreaConfigurationCalendarStrategy> getCalendarsStrategies(int year) {
		List<AreaConfigurationCalendarStrategy> result = new ArrayList<AreaConfigurationCalendarStrategy>();
		mstrategyCalendar.forEach((key,value)->{
			try {
				// substring(4, 8) is the yyyy part; keys too short or not numeric throw and are
				// skipped, and the result follows HashMap order, not date order.
				if (Integer.parseInt(key.substring(4, 8)) == year) {
					result.add(value);
				}
			} catch (Exception e) { }
		});
		return result;
	}
	
	@JsonIgnore
	public void addCalendarStrategy(AreaConfigurationCalendarStrategy strategyCalendar) {
		try {
			SimpleDateFormat format1 = new SimpleDateFormat("ddMMyyyy");
			// An entry for a day that already has one replaces it.
			mstrategyCalendar.put(format1.format(strategyCalendar.timestamp), strategyCalendar);
		} catch (Exception e) { }
	}
	
	@JsonIgnore
	public void removeCalendarStrategy(long timestamp) {
		try {
			SimpleDateFormat format1 = new SimpleDateFormat("ddMMyyyy");
			mstrategyCalendar.remove(format1.format(timestamp));
		} catch (Exception e) { }
	}
	
	@JsonIgnore
	public AreaConfigurationStrategy getStrategy(int number) {
		try {
			for (AreaConfigurationStrategy strategy : lstrategy) {
				// The first strategy with that number wins; later duplicates are never returned.
				if (strategy.number == number) return strategy;
			} 
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public boolean existsStrategy(int number) {
		try {
			for (AreaConfigurationStrategy strategy : lstrategy) {
				if (strategy.number == number) return true;
			} 
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	@JsonIgnore
	public AreaConfigurationSubarea getSubarea(String identifier) {
		try {
			for (AreaConfigurationSubarea subarea : lsubarea) {
				if (subarea.identifier.equalsIgnoreCase(identifier)) return subarea;
			} 
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public AreaConfigurationSubarea getSubareaJunction(String identifier) {
		try {
			for (AreaConfigurationSubarea subarea : lsubarea) {
				// Finds the subarea whose junction list holds the identifier; a null identifier
				// throws and the catch returns null.
				for (String junctionIdentifier : subarea.ljunction) {
					if (identifier.equalsIgnoreCase(junctionIdentifier)) return subarea;
				}
			} 
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public AreaConfigurationJunction getJunction(String identifier) {
		try {
			for (AreaConfigurationJunction junction : ljunction) {
				if (junction.identifier.equalsIgnoreCase(identifier)) return junction;
			} 
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public List<String> getJunctionsIdentifiers() {
		List<String> result = new ArrayList<String>();
		try {
			for (AreaConfigurationJunction junction : ljunction) {
				result.add(junction.identifier);
			} 
		} catch (Exception e) { }
		return result;
	}
	
	@JsonIgnore
	public AreaConfigurationJunction getJunction(double x, double y) {
		for (AreaConfigurationJunction junction : ljunction) {
			// Exact double comparison with no tolerance, so coordinates must match bit for bit.
			if (junction.x == x && junction.y == y) return junction;
		}
		return null;
	}
	
	@JsonIgnore
	public AreaConfigurationJunction getJunctionAccess(AreaConfigurationAccess access) {
		try {
			for (AreaConfigurationJunction junction : ljunction) {
				if (junction.containsAccess(access)) return junction;
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public AreaConfigurationMovement getMovement(int number) {
		try {
			// Searches every movement of every access of every junction; the first with that
			// number wins, in junction then access order.
			for (AreaConfigurationJunction junction : ljunction) {
				for (AreaConfigurationAccess access : junction.laccess) {
					for (AreaConfigurationMovement movement : access.lmovement) {
						if (movement.number == number) return movement;
					}
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public AreaConfigurationMeasurementPoint getMeasurementPoint(String identifier) {
		try {
			for (AreaConfigurationMeasurementPoint measurementPoint : lmeasurementPoint) {
				if (measurementPoint.identifier.equalsIgnoreCase(identifier)) return measurementPoint;
			} 
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public AreaConfigurationRoute getRoute(String idenfifier) {
		try {
			for (AreaConfigurationRoute route : lroute) {
				if (route.identifier.equalsIgnoreCase(idenfifier)) return route;
			} 
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	@JsonIgnore
	public void removeJunction(String identifier) {
		for (AreaConfigurationJunction junction : ljunction) {
			if (junction.identifier.equalsIgnoreCase(identifier)) {
				// Removing inside the for-each is followed at once by return, so iteration never
				// resumes on the changed list.
				ljunction.remove(junction);
				// Runs after the removal, so only the remaining junctions are left to trim; the
				// removed junction is no longer found by the second loop there.
				this.removeAccessesOfJunction(identifier);
				return;
			}
		} 
	}
	
	@JsonIgnore
	public void removeAccessesOfJunction(String identifier) {
		// First each junction runs its own removeAccessesOfJunction with the identifier, then the
		// junction carrying that identifier, if still listed, has removeAccesses called.
		for (AreaConfigurationJunction junction : ljunction) {
			junction.removeAccessesOfJunction(identifier);
		}
		for (AreaConfigurationJunction junction : ljunction) {
			if (junction.identifier.equalsIgnoreCase(identifier)) {
				junction.removeAccesses();
				return;
			}
		} 
	}
	
	@JsonIgnore
	public boolean existsJunction(String identifier) {
		for (AreaConfigurationJunction junction : ljunction) {
			if (junction.identifier.equalsIgnoreCase(identifier)) return true;
		} 
		return false;
	}
	
	@JsonIgnore
	public boolean existsJunction(double x, double y) {
		for (AreaConfigurationJunction junction : ljunction) {
			if (junction.x == x && junction.y == y) return true;
		} 
		return false;
	}
	
	@JsonIgnore
	public void sortRoute(AreaConfigurationRoute routeConfiguration) {
		List<String> result = new ArrayList<String>();
		try {
			String currentJunction = routeConfiguration.initialJunction;
			if (currentJunction == null) {
				// With no initial junction the area's first junction is used; an empty junction
				// list throws here and the catch leaves result empty, so the route list ends up
				// cleared.
				currentJunction = ljunction.get(0).identifier;
			}
			// Each step adds the current junction to result, which getNextRouteJunction treats as
			// visited, so no junction repeats and the loop ends when no unvisited successor
			// exists.
			while (currentJunction != null) {
				result.add(currentJunction);
				currentJunction = this.getNextRouteJunction(routeConfiguration, currentJunction, result);
			}
		} catch (Exception e) {  }
		// Route junctions not reached from the start are dropped; with initial A and the list [B,
		// A, C], where B has an access from A and C one from B, the list becomes [A, B, C].
		routeConfiguration.ljunction.clear();
		routeConfiguration.ljunction.addAll(result);
	}
	
	@JsonIgnore
	private String getNextRouteJunction(AreaConfigurationRoute routeConfiguration, String junctionFrom, List<String> ljunction) {
		try {
			// Takes the first unvisited route junction, in current list order, with an access
			// coming from junctionFrom; a junction identifier the area does not hold is passed over.
			for (String junction : routeConfiguration.ljunction) {
				AreaConfigurationJunction junctionConfiguration = getJunction(junction);
				if (junctionConfiguration == null) continue;
				for (AreaConfigurationAccess accessConfiguration : junctionConfiguration.laccess) {
					if ((accessConfiguration.junctionFrom != null) && (accessConfiguration.junctionFrom.equalsIgnoreCase(junctionFrom))) {
						// The visited list stops cycles such as A to B to A from looping forever.
						if (!ljunction.contains(junctionConfiguration.identifier)) {
							return junctionConfiguration.identifier;
						}
					}
					
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
		
	}
}
