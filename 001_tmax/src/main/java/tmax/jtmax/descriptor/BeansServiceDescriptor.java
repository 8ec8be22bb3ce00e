package tmax.jtmax.descriptor;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tmax.jtmax.JtmaxService;
import tmax.webt.util.Utility;

/**
 * This class has information about service exposure: the service name, the java
 *   class implementing it, and whether a new instance is created per invocation.
 *
 */
public class BeansServiceDescriptor {
    /**
     * Equality and hashing use only serviceName, so it must be non-null once the descriptor is
     * compared or hashed.
     */
    private String contextName;
	private String serviceName;
	private String className;
	private boolean create;
	/**
	 * With no initializer set, initialize() applies no property setters.
	 */
	private List initializer = Collections.EMPTY_LIST;

    /**
     * default constructor
     * @param className java class name
     */
	public BeansServiceDescriptor(String contextName, String serviceName, String className) {
        this.contextName = contextName;
		this.serviceName = serviceName;
		this.className = className;
	}

	/**
	 * contextName stays null, so configuration() prints the bare service name.
	 */
	public BeansServiceDescriptor(String serviceName, String className) {
		this.serviceName = serviceName;
		this.className = className;
	}

    /**
     * @return JTMAX context name
     */
	public String getContextName() {
		return contextName;
	}

    /**
     * @return jtmax service name
     */
	public String getServiceName() { return serviceName; }

	/**
     * @return java class name
     */
	public String getClassName() {
		return className;
	}

    /**
     * Changing the name changes hashCode(), so avoid renaming while the descriptor sits in a
     * hashed collection.
     */
    public void setServiceName(String serviceName){
        this.serviceName = serviceName;
    }

	public void setInitializer(List Initializer){
    	this.initializer = Initializer;
    }

	public void setCreatePerInvoke(boolean create) {
		this.create = create;
	}

    /**
     * @return final create option
     */
	public boolean isCreatePerInvoke() { return create; }

    /**
     * initialize
     * @return JtmaxService instance
     * @throws Exception on fail to initialze
     */
	public JtmaxService initialize() throws Exception {
		// The class needs a public no-arg constructor and must implement JtmaxService, or this
		// throws.
		Class clazz = Class.forName(className);
		JtmaxService target = (JtmaxService)clazz.newInstance();

		// Setters run in list order, so a later setter can overwrite an earlier one's property.
		for (Iterator it = initializer.iterator(); it.hasNext();) {
			BeanPropertySetter init = (BeanPropertySetter)it.next();
			init.invoke(target);
		}

		return target;
	}

    public int hashCode() {
        return serviceName.hashCode();
    }

    public boolean equals(Object obj) {
		if (!(obj instanceof BeansServiceDescriptor)) return false;
		BeansServiceDescriptor another = (BeansServiceDescriptor)obj;
		return serviceName.equals(another.serviceName);
    }

    /**
     * For example, context "ctx" and service "SVC" give "ctx.SVC" before ": className:create".
     */
    public String configuration() {
        return Utility.leftAllign((contextName == null ? "" : contextName+".") + serviceName, 26) + ": " + className + ":" + create;
    }
}
