package tmax.jtmax.external;

import java.util.Map;

/**
 * One bean service of a context, read from "<context>.beans-service.<service>.class-name" and
 * "...create-per-invoke" (true: a new instance per call; default false: one cached instance).
 */
public class JtmaxBeansServiceType {

	private String name, className;
	private boolean createPerInvoke;

	public JtmaxBeansServiceType(String contextName, String name, Map map) {
		String prefix = contextName + ".beans-service." + name + ".";
		this.name = name;
		className = (String) map.get(prefix + "class-name");
		createPerInvoke = Boolean.valueOf((String) map.get(prefix + "create-per-invoke")).booleanValue();
	}

	public String getName() { return name; }

	public String getClassName() { return className; }

	public boolean isCreatePerInvoke() { return createPerInvoke; }
}
