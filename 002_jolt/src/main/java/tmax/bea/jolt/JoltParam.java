/*
 * Describes one service parameter: its name, numeric ID, data type code, access mode code and
 * maximum occurrence. The string setters turn text names into integer codes, and getTypeDesc and
 * getAccessDesc turn those codes back into text, so each pair of mappings must be changed
 * together. isMandatory, getMaxLength, getProperty and getKeys return fixed defaults.
 */
package tmax.bea.jolt;

import java.util.Enumeration;
import java.util.Vector;

public class JoltParam
{
	private int accessType;
	private int type;
	private String name;
	private int maxOccurence;
	private int ID;

	
	public JoltParam()
	{
            ID = 0;
	    maxOccurence = 0;
	}

public String getName()
{
    return name;
}


public int getID()
{
    return ID;
}


public int getType()
{
    return type;
}


public boolean isMandatory()
{
    return false;
}


public void setMaxOccurrence(int occ)
{
    maxOccurence = occ;
}


public int getMaxOccurrence()
{
    return maxOccurence;
}

public int getMaxLength()
{
    return 0;
}


public String getProperty(String s)
{
    return null;
}


public Enumeration getKeys()
{
    return (new Vector()).elements();
}



public void addProperty(String key, String value)
	throws NumberFormatException, DefinitionException
{
}

public int getAccessType()
{
    return accessType;
}


public void setName(String s)
{
    name = s;
}


public void setType(int i)
{
    type = i;
}


public void setAccessType(String s)
{
    // Matching ignores case. "in" gives 1 and "inout" gives 3. Any other string, including "out",
    // gives 2. A null argument throws NullPointerException.
    if(s.equalsIgnoreCase("in"))
       accessType = 1;
    else
    if(s.equalsIgnoreCase("inout"))
	accessType = 3;
    else
	accessType = 2;
}


public void setType(String s)
{
    // Names that match none of the listed types fall through to code 7. For example, "Long" gives
    // 7, which getTypeDesc reports with its default text.
    if(s.equalsIgnoreCase("byte"))
	setType(2);
    else
    if(s.equalsIgnoreCase("short"))
	setType(0);
    else
    if(s.equalsIgnoreCase("integer"))
	setType(1);
    else
    if(s.equalsIgnoreCase("float"))
	setType(3);
    else
    if(s.equalsIgnoreCase("double"))
	setType(4);
    else
    if(s.equalsIgnoreCase("string"))
	setType(5);
    else
    if(s.equalsIgnoreCase("carray"))
	setType(6);
    else
	setType(7);
} 


public void setID(String id)
{
    // Non-numeric text such as "12a" throws NumberFormatException, while "12" sets the ID to 12.
    ID = Integer.parseInt(id);
}

public String getTypeDesc() {
	// Reverses setType(String). Code 7 and any out-of-range value share the default text.
	switch(type) {
		case 0 : return "short";
		case 1 : return "integer";
		case 2 : return "byte";
		case 3 : return "float";
		case 4 : return "double";
    		case 5 : return "string";
	    	case 6 : return "carray";
		default : return "unkown";
	}
}

public String getAccessDesc() {
	// Code 0, the value before setAccessType is called, maps to the default text.
	switch(accessType) {
		case 1 : return "in";
		case 2 : return "out";
		case 3 : return "inout";
		default : return "noaccess";
	}
}

}
