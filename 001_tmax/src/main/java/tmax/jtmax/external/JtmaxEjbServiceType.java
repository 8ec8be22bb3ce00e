package tmax.jtmax.external;

import java.util.Map;

/**
 * One EJB service of a context, read from "<context>.ejb-service.<service>.export-name",
 * "...method-name" and "...method-signature" (e.g. "int,string", "bytes", "webt", "void").
 */
public class JtmaxEjbServiceType {

	private String name, exportName, methodName, methodSigniture;

	public JtmaxEjbServiceType(String contextName, String name, Map map) {
		String prefix = contextName + ".ejb-service." + name + ".";
		this.name = name;
		exportName = (String) map.get(prefix + "export-name");
		methodName = (String) map.get(prefix + "method-name");
		methodSigniture = (String) map.get(prefix + "method-signature");
	}

	public String getName() { return name; }

	public String getExportName() { return exportName; }

	public String getMethodName() { return methodName; }

	public String getMethodSigniture() { return methodSigniture; }
}
