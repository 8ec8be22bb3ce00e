/*
 * Resource bootstrapper that turns a flat property map into running listeners, one per name that
 * getResourceNames returns. setProperties replaces the map and modifyProperties merges into it.
 * initResources, also reached through bindResources, then binds each context in turn. Binding sets
 * up logging, optionally loads a field key table, builds the EJB and bean services, and registers
 * them in JTmaxEnv. It then starts an EJBListener with its work manager and optionally registers a
 * JTmaxAdmin bean. Bean properties become reflective setter calls that run later against each
 * service instance.
 */
package tmax.jtmax.external;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import jeus.external.ResourceBootstrapper;
import jeus.external.ResourcePropertyInfo;

import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeanPropertySetter;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.DescriptorException;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.EJBListener;
import tmax.jtmax.engine.JeusServices;
import tmax.webt.external.LogInfo;
import tmax.webt.external.WebtLogProperties;
import tmax.webt.external.WebtMBeanServerRegister;
import tmax.webt.WebtSystem;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MapPropertyTool;

public class JTmaxResource implements ResourceBootstrapper {

	/**
	 * Shared by every bind step and keyed by dotted strings that begin with the context name. A
	 * Hashtable rejects null keys and values, so modifyProperties throws NullPointerException on
	 * such an entry.
	 */
	private Map jtmaxProperty = new Hashtable();

	public void destroyResources(Context context) {
	}

	public ResourcePropertyInfo[] getPropertyInfo() {
		return null;
	}

	/**
	 * Failures inside the try block of bindJTMAX are logged there, so they do not stop the loop
	 * over the remaining contexts.
	 */
	public void initResources(Context context) {
		String[] contextName = getResourceNames();
		for (int i = 0; i < contextName.length; i++) {
			bindJTMAX(contextName[i]);
		}
	}

	public void bindResources(Context context) {
		initResources(context);
	}

	private void bindJTMAX(final String contextName) {

		JTmaxType jtmaxType = createJTmaxType(contextName);

		WebtLogProperties logging = createWebtLogProperties(contextName, jtmaxType);

		// The journal factory is added first so that this context's logger exists before anything
		// below logs through it, including the failure handler.
		WebtLogger.addFactory(contextName, logging.createJournalFactory());
		WebtLogger.getLogger(contextName).info(jtmaxType.toString());

		try {
			if (jtmaxType.getFdlFile() != null) WebtSystem.createDefaultFieldKeyTable(jtmaxType.getFdlFile());
			JeusServices services = initServices(contextName);					
			services.setName(contextName);
			JTmaxEnv.getInstance().putExternalService(contextName, services);

			EJBListener listener = new EJBListener(contextName, jtmaxType.getListenPort(), services);
			// The work manager is sized before the listener starts. The step value is not passed
			// here; it is only reported through JTmaxAdmin.
			listener.setupWorkManager(jtmaxType.getMin(), jtmaxType.getMax(), jtmaxType.getPeriod(), jtmaxType.getIrtPeriod());
			listener.startListener();

			// The bean copies the same settings so that it reports what was configured, and it
			// keeps the live listener and services to serve the counters.
			if(jtmaxType.isMbean()){
				JTmaxAdmin jtmaxadmin = new JTmaxAdmin();
				jtmaxadmin.setContextName(contextName);
				jtmaxadmin.setListener(listener);
				jtmaxadmin.setServices(services); 
				jtmaxadmin.setPort(jtmaxType.getListenPort());
				jtmaxadmin.setMin(jtmaxType.getMin());
				jtmaxadmin.setMax(jtmaxType.getMax());
				jtmaxadmin.setStep(jtmaxType.getStep());
				jtmaxadmin.setPeriod(jtmaxType.getPeriod());
				jtmaxadmin.setIrtPeriod(jtmaxType.getIrtPeriod());
				jtmaxadmin.setFdlFile(jtmaxType.getFdlFile());
				jtmaxadmin.setDefautCharset(jtmaxType.getDefaultCharset()); 

				LogInfo log = new LogInfo();
				log.setLogBufSize(jtmaxType.getLogBufferSize());
				log.setLogDir(jtmaxType.getLogDir());
				log.setLogFileName(jtmaxType.getLogFileName());
				log.setLogFormat(jtmaxType.getLogFileFormat());
				log.setLogLevel(WebtLogger.getLogLevel(jtmaxType.getLogLevel()));
				log.setLogValidDays(jtmaxType.getLogValidDay());
				jtmaxadmin.setLogInfo(log);
			
				WebtMBeanServerRegister.registerMBean(jtmaxadmin, contextName, JTmaxAdminMBean.TYPE);
			}
		} catch (Throwable t) {
			String eMsg = "fail bind JTMAX [" + contextName + "]";
			WebtLogger.getLogger(contextName).log(eMsg, t);
		}
	}

	private JTmaxType createJTmaxType(String contextName) {
		return new JTmaxType(jtmaxProperty, contextName);
	}

	private WebtLogProperties createWebtLogProperties(String contextName, JTmaxType jtmaxType) {
		return new WebtLogProperties(jtmaxType.getLogLevel(), jtmaxType.getLogDir(), jtmaxType.getLogFileName(), jtmaxType.getLogBufferSize(), jtmaxType.getLogValidDay(),
										jtmaxType.getLogFileFormat());
	}

	/**
	 * EJB services are added first, then bean services. For each bean, every property is
	 * validated, and the class must be assignable to JtmaxService or DescriptorException is
	 * thrown. The properties then become setter callbacks stored as the descriptor's initializer.
	 * The first failure leaves this method and so abandons the whole context.
	 */
	private JeusServices initServices(String contextName) throws Exception {
		JeusServices services = new JeusServices();

		String ejbNames[] = getEJBNames(contextName);
		for (int i = 0; i < ejbNames.length; i++) {
			JtmaxEjbServiceType service = createEjbServiceType(contextName, ejbNames[i]);

			EJBServiceDescriptor serviceDesc = new EJBServiceDescriptor(contextName, service.getName());
			serviceDesc.setEJBExportName(service.getExportName());
			serviceDesc.setMethodName(service.getMethodName());
			serviceDesc.setInputArgs(service.getMethodSigniture());

			services.addService(serviceDesc);
		}

		String beansNames[] = getBeansNames(contextName);
		for (int i = 0; i < beansNames.length; i++) {
			JtmaxBeansServiceType service = createBeansServiceType(contextName, beansNames[i]);

			String[] propertyNames = getBeansPropertyNames(contextName, beansNames[i]);
			List properties = new ArrayList();

			for (int j = 0; j < propertyNames.length; j++) {
				ExternalResourceProperty property = new ExternalResourceProperty(jtmaxProperty, contextName, beansNames[i], propertyNames[j]);
				property.validate();
				properties.add(property);
			}

			Class clazz = Class.forName(service.getClassName());

			if (!JtmaxService.class.isAssignableFrom(clazz))
				throw new DescriptorException();

			List initializer = validate(clazz, properties);

			BeansServiceDescriptor serviceDesc = new BeansServiceDescriptor(contextName, service.getName(), service.getClassName());
			serviceDesc.setCreatePerInvoke(service.isCreatePerInvoke());
			serviceDesc.setInitializer(initializer);

			services.addService(serviceDesc);
		}
		return services;
	}

	private String[] getBeansPropertyNames(String contextName, String beansName) {
		String prefix = contextName + ".beans-service." + beansName + ".property.";
		return MapPropertyTool.getResourceName(jtmaxProperty, prefix);
	}

	private JtmaxBeansServiceType createBeansServiceType(String contextName, String beansName) {
		return new JtmaxBeansServiceType(contextName, beansName, jtmaxProperty);
	}

	private JtmaxEjbServiceType createEjbServiceType(String contextName, String ejbName) {
		return new JtmaxEjbServiceType(contextName, ejbName, jtmaxProperty);
	}

	private String[] getBeansNames(String contextName) {
		String prefix = contextName + ".beans-service.";
		return MapPropertyTool.getResourceName(jtmaxProperty, prefix);
	}

	private String[] getEJBNames(String contextName) {
		String prefix = contextName + ".ejb-service.";
		return MapPropertyTool.getResourceName(jtmaxProperty, prefix);
	}

	/**
	 * Merges entries into the existing map: keys already present are overwritten and all other
	 * keys are kept.
	 */
	public void modifyProperties(Map propertyMap) throws jeus.external.InvalidPropertyException {
		Iterator it = propertyMap.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = propertyMap.get(key);
			jtmaxProperty.put(key, value);
		}
	}

	public void reconfigResources(Context context) {
	}

	/**
	 * Clears the map first, so no entry from an earlier call survives.
	 */
	public void setProperties(Map propertyMap) throws jeus.external.InvalidPropertyException {
		jtmaxProperty.clear();
		modifyProperties(propertyMap);
	}

	private String[] getResourceNames() {
		return MapPropertyTool.getResourceName(jtmaxProperty, null);
	}

	/**
	 * Produces one BeanPropertySetter per property, in list order. Take property poolSize of type
	 * java.lang.Integer with value "8": it becomes int.class and Integer 8. The setter found is
	 * setPoolSize(int), or setPoolSize(Integer) if the first is absent. Invoking the callback
	 * later calls that setter with 8 on the target. A value that does not parse as the type throws
	 * NumberFormatException here, not at invoke time.
	 */
	protected static List validate(Class clazz, List properties) throws Exception {
		List initializer = new ArrayList(properties.size());
		Iterator it = properties.iterator();
		while (it.hasNext()) {
			final ExternalResourceProperty property = (ExternalResourceProperty) it.next();
			String name = property.getName();
			Class type = Class.forName(property.getType());
			// A wrapper type name is converted and looked up as its primitive first, e.g.
			// java.lang.Integer as int; getMethod falls back to the wrapper.
			try { type = (Class) type.getField("TYPE").get(null); } catch (Exception notWrapper) { }
			final Object value = getValue(type, property.getValue());
			Class[] types = new Class[] { type };
			final Object[] values = new Object[] { value };
			final Method method = getMethod(clazz, name, types);
			// The method and argument array are captured once, so every target receives the same
			// value object.
			BeanPropertySetter init = new BeanPropertySetter() {
				public void invoke(Object target) throws IllegalAccessException, InvocationTargetException {
					method.invoke(target, values);
				}
			};

			initializer.add(init);
		}
		return initializer;
	}

	/**
	 * If no public setter takes the given type, the lookup is retried once with the wrapper class.
	 * types[0] is replaced in place, and a second failure propagates to the caller.
	 */
	private static Method getMethod(Class clazz, String name, Class[] types) throws Exception {

		try {
			return getSetterMethod(clazz, name, types);
		} catch (Exception ex1) { // decide it wrapper type 
			types[0] = getWrapperClass(types[0]);
			return getSetterMethod(clazz, name, types);
		}
	}

	protected static Method getSetterMethod(Class clazz, String name, Class[] types) throws Exception {
		// Property "timeout" resolves to a public method named "setTimeout".
		String methodName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
		return clazz.getMethod(methodName, types);
	}

	/**
	 * Builds the setter name the same way as getSetterMethod, but calls the setter at once on the
	 * given instance instead of returning it.
	 */
	protected static void invokeSetter(Class cl, String name, Class[] argTypes, Object instance, Object[] args) throws Exception {
		String methodName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
		invokeMethod(cl, methodName, argTypes, instance, args);
	}

	/**
	 * getMethod finds public methods only, including inherited ones. An exception thrown by the
	 * called method arrives wrapped in InvocationTargetException.
	 */
	protected static void invokeMethod(Class cl, String methodName, Class[] argTypes, Object instance, Object[] args) throws Exception {
		Method m = cl.getMethod(methodName, argTypes);
		m.invoke(instance, args);
	}

	/**
	 * Maps a primitive class to its wrapper class. String maps to itself, and any type not matched
	 * above maps to Character.
	 */
	protected static Class getWrapperClass(Class type) {
		if (type.equals(boolean.class))
			return Boolean.class;
		else if (type.equals(String.class))
			return String.class;
		else if (type.equals(int.class))
			return Integer.class;
		else if (type.equals(double.class))
			return Double.class;
		else if (type.equals(byte.class))
			return Byte.class;
		else if (type.equals(short.class))
			return Short.class;
		else if (type.equals(long.class))
			return Long.class;
		else if (type.equals(float.class))
			return Float.class;
		else
			return Character.class;
	}

	/**
	 * Converts the string to the given type. boolean uses Boolean.valueOf, so anything other than
	 * "true" in any case gives false. Numeric types use the wrapper's String constructor, and
	 * String passes through unchanged. Any other type yields a Character made from the first
	 * character.
	 */
	protected static Object getValue(Class type, String value) {
		if (type.equals(boolean.class))
			return Boolean.valueOf(value);
		else if (type.equals(String.class))
			return value;
		else if (type.equals(int.class))
			return new Integer(value);
		else if (type.equals(double.class))
			return new Double(value);
		else if (type.equals(byte.class))
			return new Byte(value);
		else if (type.equals(short.class))
			return new Short(value);
		else if (type.equals(long.class))
			return new Long(value);
		else if (type.equals(float.class))
			return new Float(value);
		else
			return new Character(value.charAt(0));
	}
}
