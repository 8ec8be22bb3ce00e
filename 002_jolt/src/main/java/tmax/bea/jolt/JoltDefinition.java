/*
 * Holds one service definition: its name, an optional type name, a table of string properties,
 * named JoltParam entries, and input and output type strings. The parameter table is created on
 * the first addParam call, so numParams, getParams and getKeys each handle the case where no
 * parameter was ever added. getVersion and getType return fixed values.
 */
package tmax.bea.jolt;

import java.util.Enumeration;
import java.util.Hashtable;

public class JoltDefinition
{
    private String serviceName;
    private String typeName;
    /**
     * Stays null until the first addParam call.
     */
    private Hashtable params;
    private Hashtable prop;

    private String inType;
    private String outType;
    private String export;

public JoltDefinition(String s, String typeName)
{
    serviceName = s;
    this.typeName = typeName;
    this.prop = new Hashtable();
}

public JoltDefinition(String s)
	throws DefinitionException
{
    serviceName = s;
    prop = new Hashtable();
}


public String getName()
{
    return serviceName;
}

public int getVersion()
{
    return 0;
}

public String getTypeName()
{
    return typeName;
}

public int getType()
{
    return 7;
}


public int numParams()
{
    if(params == null)
	return 0;
    else
	return params.size();
}


public Enumeration getParams()
{
    // Returns null rather than an empty enumeration when no parameter exists, unlike getKeys.
    if(params == null)
	return null;
    else
	return params.elements();
}



public JoltParam getParam(String name)
	throws NoSuchFieldError
{
    return (JoltParam)params.get(name);
}


public String getProperty(String s)
{
    return (String)prop.get(s);
}


public void putProperty(String key, String value)
{
    // Hashtable rejects null keys and values, so both arguments must be non-null.
    prop.put(key, value);
} 




public Enumeration getKeys()
{
    if(params == null)
	return new Hashtable().keys();
    else
	return params.keys();
}



public void addParam(String s, JoltParam j)
{
    if(params == null)
	params = new Hashtable();
    // Adding a second parameter under the same name replaces the first.
    params.put(s, j);
}


public JoltParam addParam(String s, JoltParam j, JoltParam j1)
{
    return null;
} 


public void setInType(String type)
{
    inType = type;
    return;
}
public void setOutType(String type)
{
    outType = type;
    return;
}
public void setExport(String export)
{
    this.export = export;
    return;
}
public String getInType()
{
    return inType;
}
public String getOutType()
{
    return outType;
}

}
