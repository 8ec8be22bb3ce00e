/*
 * Management interface for JTmaxAdmin. TYPE is the type name that JTmaxResource passes to
 * WebtMBeanServerRegister, together with the context name, when it registers the bean.
 */
package tmax.jtmax.external;

import java.util.ArrayList;

import tmax.jtmax.engine.EJBListener;
import tmax.jtmax.engine.JeusServices;
import tmax.webt.external.LogInfo;

public interface JTmaxAdminMBean {

	final String TYPE = "JTmaxAdmin";

	int getListenPort();
	
	int getMin();

	int getMax();

	int getStep();

	int getPeriod();

	int getIrtPeriod();
	
	LogInfo getLogInfo();
	
	String getFdlFile();

	String getDefaultCharset();
	
	ArrayList getJTmaxServiceInfo();
	
	JTmaxInfo getJTmaxInfo();

	/**
	 * The listener and services set here back the live values returned by getJTmaxInfo,
	 * getCallCount and getJTmaxServiceInfo.
	 */
	void setListener(EJBListener listener);
	
	void setServices(JeusServices services);

	void setPort(int port);
	
	void setMin(int min);
	
	void setMax(int max);
	
	void setStep(int step);

	void setPeriod(int period);

	void setIrtPeriod(int irtPeriod);
	
	void setFdlFile(String fdlfile);
	
	void setDefautCharset(String charset);
	
	void setLogInfo(LogInfo log);

	int getCallCount(String svcname);

	String getContextName();

	void setContextName(String contextName);
}
