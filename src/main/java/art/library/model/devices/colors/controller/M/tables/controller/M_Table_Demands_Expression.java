package art.library.model.devices.colors.controller.M.tables.controller;

import art.library.model.Model;
import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.M_SubcontrollerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_Demand;
import art.library.model.devices.colors.controller.M.configuration.M_Demand_K;
import art.library.model.devices.colors.controller.M.tables.M_Table;
import art.library.model.devices.colors.controller.M.tables.M_TableReader;
import art.library.model.devices.colors.controller.M.tables.M_TableWriter;
import art.library.model.devices.colors.controller.M.types.LogicalExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 *   Table M-Table-DemandsExpressions ---------------------------------------------------------------------------------------------
 *    -- Read --------------------------------------------------------------------------------------------------------------------
 *    Number of demands expressions
 *    for each expression
 *      Demand number
 *      Demand name            (absent in the older layout)
 *      Demand description     (absent in the older layout)
 *      Demand logical expression
 *      Number of sub-expressions
 *      per sub-expression
 *        Sub-expression
 *    -- Write --------------------------------------------------------------------------------------------------------------------
 *    STX, 0, 75
 *    Number of demands expressions
 *    for each expression
 *      Demand number
 *      Demand name
 *      Demand description
 *      Demand logical expression
 *      Number of sub-expressions (main expression included)
 *      Main expression
 *      per sub-expression
 *        Sub-expression
 *    EOB12, ETX
 * </pre>
 */
public class M_Table_Demands_Expression extends M_Table {
	public M_Table_Demands_Expression() {
		super();
		name = "M-Table-DemandsExpressions";
	}
	
	@Override
	public void load(int[] data) {
		super.load(data);
	}
	@Override
	public void deserialize(M_ControllerConfiguration controllerConfiguration, M_SubcontrollerConfiguration actualSubcontrollerConfiguration) throws Exception {
		super.deserialize(controllerConfiguration, actualSubcontrollerConfiguration);

		try {
			M_TableReader reader = new M_TableReader(this.data);
			// Every reader call can throw on truncated data; any failure in the newer layout drops
			// to the older layout below, and a failure there reaches the outer handler.
			int total = reader.read();
			int size = controllerConfiguration.ldemand.size();
			try {
				for (int i = 0; i < total; i++) {
					M_Demand demand = new M_Demand();
					demand.k = new M_Demand_K();
					demand.number = reader.read();
					demand.k.name = reader.readString();
					demand.k.description = reader.readString();
					demand.k.logicalExpression = reader.readString();
					int numberOfLogicalExpressions = reader.read();
					// The first entry is the main expression, the rest are sub-expressions; both are skipped
					for (int j = 0; j < numberOfLogicalExpressions; j++) {
						if (j == 0) {
							reader.readString();
						} else {
							reader.readString();
						}
					}
					// A demand is added only after all its fields are read; the demands of earlier
					// iterations are dropped below if a later one fails.
					controllerConfiguration.ldemand.add(demand);
				}
			} catch (Exception e) {
				// Older layout without name and description
				controllerConfiguration.ldemand.subList(size, controllerConfiguration.ldemand.size()).clear();
				reader = new M_TableReader(this.data);
				total = reader.read();
				for (int i = 0; i < total; i++) {
					M_Demand demand = new M_Demand();
					demand.k = new M_Demand_K();
					demand.number = reader.read();
					demand.k.logicalExpression = reader.readString();
					int numberOfLogicalExpressions = reader.read();
					for (int j = 0; j < numberOfLogicalExpressions; j++) {
						if (j == 0) {
							reader.readString();
						} else {
							reader.readString();
						}
					}
					// The older layout carries no name or description, so both are set empty
					// rather than left null.
					demand.k.name = "";
					demand.k.description = "";
					controllerConfiguration.ldemand.add(demand);
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
			String s = "<< ";
			// Dumps the raw table as two-digit hex, e.g. 75 prints as "4B ", to show where parsing
			// failed.
			for (int i = 0; i < data.length; i++) s += String.format("%02X ", data[i]);
			System.out.println(s);
			throw new Exception(Model.configuration.getMessage("Demands expressions table. Data error"));
		}
	}
	@Override
	public byte[] serialize(M_ControllerConfiguration controllerConfiguration, M_SubcontrollerConfiguration actualSubcontrollerConfiguration) throws Exception {
		// An empty demand list writes an empty table instead of a header with a zero count.
		if (controllerConfiguration.ldemand.size() <=0) return emptyTable(0, 4);
		M_TableWriter writer = new M_TableWriter();
		try {
			writer.STX();
			writer.write(0);
			
			writer.write(75);
			
			// Demands without a k block are left out, and the count written next must match the
			// entries that follow.
			List<M_Demand> ldemand = new ArrayList<>();
			for (M_Demand demand: controllerConfiguration.ldemand) {
				if (demand.k != null) {
					ldemand.add(demand);
				}
			}
			writer.write(ldemand.size());
			
			for (M_Demand demand: ldemand) {
				writer.write(demand.number);
				LogicalExpression logical = new LogicalExpression(demand.k.logicalExpression);
				
				// Null name or description is written as an empty string so every entry keeps the
				// same field count on read.
				if (demand.k.name != null)
					writer.writeString(demand.k.name);
				else
					writer.writeString("");
				if (demand.k.description != null)
					writer.writeString(demand.k.description);
				else
					writer.writeString("");
				writer.writeString(demand.k.logicalExpression);
				// The count includes the main expression, e.g. two sub-expressions give 3, which
				// the reader loops over.
				writer.write(1 + logical.getExpressions().size());
			 
				writer.writeString(logical.getMainExpression());
				
				// Each sub-expression is written as key, a space, then value, in the map's
				// iteration order.
				for (Map.Entry<String, String> entry: logical.getExpressions().entrySet()) {
					writer.writeString(entry.getKey() + " " + entry.getValue());
				}
			}
			
			writer.EOB12();
			writer.ETX();
		}catch (Exception e) {
			e.printStackTrace();
			throw new Exception(Model.configuration.getMessage("Demands expressions table. Data error"));
		}
		return writer.toByteArray();
	}
}
