/*
 * Reads a text file of key=value lines into a static table that maps each service name to a
 * JoltDefinition holding its buffer types and parameters. loadRepository builds the table and
 * getDefinition looks entries up, so lookups return null until a load has run. Each load replaces
 * the whole table, and because the table is static, one load serves every caller.
 */
package tmax.bea.jolt;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class JoltRepositoryLoader {
	private static Hashtable defs;
	
	public static JoltDefinition getDefinition(String svcName) {
		// Returns null before any load. After a load whose file could not be opened, the table
		// exists but is empty, so the result is null as well.
		if(defs == null) return null;
		Object o = defs.get(svcName);
		return (JoltDefinition)o;
    }
    
	public static Hashtable getDifinitions() {
		return defs;
	}
    
	public static void loadRepository(String path) {
		// The table is replaced before the file is opened, so a failed open leaves an empty table
		// rather than the previous contents.
		defs = new Hashtable();
		FileReader reader = null;
		
		try {
			reader = new FileReader(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		BufferedReader breader = new BufferedReader(reader);
		
		JoltDefinition currentDefinition = null;
		JoltParam currentPara = null;
		String line = null;
		try {
		while(true) {
			line = null;
			try {
				line = breader.readLine();
			} catch (IOException e) {
				// A read error ends parsing just as end of file does, and the entries read so far
				// stay in the table.
				break;
			}
			if(line == null) break;//end of file 
			
			line = line.trim();
			// skip empty line or comment lines
			if(line.length() == 0 || line.charAt(0) == '.' || 
			   line.charAt(0) == '/' || line.charAt(0) == '#') 
				continue;
			
			// Skips lines that do not split into exactly two parts. For example, "count=" splits
			// into just ["count"] because trailing empty strings are dropped, and "a=b=c" gives
			// three parts.
			String[] value = line.split("=");
			if(value.length != 2)
				continue;
			
			value[0] = value[0].trim();
			value[1] = value[1].trim();
			
			// Keys match ignoring case, and unknown keys are ignored. service starts a definition
			// that the following inbuf, outbuf and param lines fill, and a repeated name replaces
			// the earlier entry. param starts a parameter that the following type, access and
			// count lines fill. For example, service=A, inbuf=X, param=P, count=3 gives A the
			// input type X and a parameter P with maximum occurrence 3.
			if(value[0].equalsIgnoreCase("service")) {
				currentDefinition = new JoltDefinition(value[1]);
				defs.put(value[1], currentDefinition);
			} else if(value[0].equalsIgnoreCase("export")) {
				;//currently nothing to do
			} else if(value[0].equalsIgnoreCase("inbuf")) {
				currentDefinition.setInType(value[1]);
			} else if(value[0].equalsIgnoreCase("outbuf")) {
				currentDefinition.setOutType(value[1]);
			} else if(value[0].equalsIgnoreCase("param")) {
				currentPara = new JoltParam();
				currentPara.setName(value[1]);
				currentDefinition.addParam(value[1], currentPara);
			}else if(value[0].equalsIgnoreCase("type")) {
				currentPara.setType(value[1]);
			}else if(value[0].equalsIgnoreCase("access")) {
				currentPara.setAccessType(value[1]);
			}else if(value[0].equalsIgnoreCase("count")) {
				// A count that is not a decimal integer makes parseInt throw
				// NumberFormatException. That ends the load after the finally block closes the
				// readers, and the definitions added so far remain.
				currentPara.setMaxOccurrence(Integer.parseInt(value[1]));
			}
		}
		
		} finally {
		try {
			breader.close();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	}
	
	/**
	 * Loads a fixed file and prints two definitions by name; a name that is absent prints null.
	 */
	public static void main(String[] args) {
		loadRepository("d:\\conv.txt");
		JoltDefinition def = (JoltDefinition)getDifinitions().get("WDL900340");
		System.out.println(def);
		def = (JoltDefinition)getDifinitions().get("RCC635T");
		System.out.println(def);
	}
}
