/*
 * Describes one bean property by name, type class name and string value, taken either directly or
 * from a flat property map; validate accepts only a fixed set of wrapper, String and Properties
 * type names.
 */
package tmax.jtmax.external;

import java.util.Map;

public class ExternalResourceProperty {

	private String name;
	private String type;
	private String value;

	public ExternalResourceProperty(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/**
	 * Reads the keys context.beans-service.bean.property.name.type and .value; for context jt1,
	 * bean svcA and property poolSize, the type key is
	 * jt1.beans-service.svcA.property.poolSize.type. A missing key leaves that field null.
	 */
	public ExternalResourceProperty(Map jtmaxProperty, String contextName, String beansName, String propertyName){
		this.name = propertyName;

		this.type = (String) jtmaxProperty.get(contextName + ".beans-service." + beansName + ".property."		+ propertyName + ".type");
		this.value = (String) jtmaxProperty.get(contextName + ".beans-service." + beansName + ".property."	+ propertyName + ".value");
	}

	public void validate() throws InvalidPropertyException {
		// An empty name or type fails before the type-name check; the exception carries no
		// message.
		if (name.equals("") || type.equals("")) throw new InvalidPropertyException();
		if (this.type.equals("java.lang.Boolean")
			|| this.type.equals("java.lang.String")
			|| this.type.equals("java.lang.Integer")
			|| this.type.equals("java.lang.Double")
			|| this.type.equals("java.lang.Byte")
			|| this.type.equals("java.lang.Short")
			|| this.type.equals("java.lang.Long")
			|| this.type.equals("java.lang.Float")
			|| this.type.equals("java.lang.Character")
			|| this.type.equals("java.util.Properties")) {
		} else
			throw new InvalidPropertyException();
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
