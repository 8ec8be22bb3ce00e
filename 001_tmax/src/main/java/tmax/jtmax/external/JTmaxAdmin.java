/*
 * Management bean that reports one listener's configured settings and its live counters.
 * JTmaxResource fills the settings through the setters when it binds a context, and the getters
 * return them unchanged. getJTmaxInfo and getCallCount read live values from the work manager of
 * the EJBListener passed to setListener. getJTmaxServiceInfo turns the EJB descriptors of the
 * JeusServices passed to setServices into JTmaxServiceInfo entries. Both setters must therefore be
 * called before those methods are used.
 */
package tmax.jtmax.external;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.EJBListener;
import tmax.jtmax.engine.JeusServices;
import tmax.webt.external.LogInfo;

public class JTmaxAdmin implements JTmaxAdminMBean{

	private int port;
	private int min;
	private int max;
	private int step;
	private int period;
	private int irtPeriod;
	private LogInfo log;
	private String fdlfile;
	private String charset;

	private String contextName;
	private transient EJBListener ejblistener;
	private transient JeusServices services;

	public int getListenPort() {
		return port;
	}

	public int getMin(){
		return min;
	}
	
	public int getMax(){
		return max;
	}
	
	public int getStep(){
		return step;
	}
	
	public int getPeriod(){
		return period;
	}
	
	public int getIrtPeriod(){
		return irtPeriod;
	}
	
	public LogInfo getLogInfo(){
		return log;
	}

	public String getFdlFile(){
		return fdlfile;
	}
	
	public String getDefaultCharset(){
		return charset;
	}
	
	/**
	 * Builds a new list on each call, with one entry per EJB descriptor in the order the service
	 * vector iterates them. Changes to the returned list do not reach the services.
	 */
	public ArrayList getJTmaxServiceInfo(){
		ArrayList ejb = new ArrayList();

		Vector ejbservice = services.getEJBService();
		Iterator iter = ejbservice.iterator();
		while(iter.hasNext()){
			EJBServiceDescriptor esd = (EJBServiceDescriptor) iter.next();
			JTmaxServiceInfo svcinfo = new JTmaxServiceInfo(esd.getServiceName(), esd.getEJBExportName(), esd.getMethodName());
			ejb.add(svcinfo);
		}
	
		return ejb;
	}

	/**
	 * Each counter is read by a separate call to the work manager, so under load the values are
	 * not one atomic snapshot. Per-service call counts are not copied here; getCallCount reads
	 * them directly.
	 */
	public JTmaxInfo getJTmaxInfo(){
		JTmaxInfo jtmax = new JTmaxInfo();
		
		jtmax.setThreadNumber(ejblistener.getWorkManager().getThreadCnt());
		jtmax.setRunning(ejblistener.getWorkManager().getCurrentActiveThreadCnt());
		
		jtmax.setRequest(ejblistener.getWorkManager().getTotalRequests());
		jtmax.setReply(ejblistener.getWorkManager().getReply());
		jtmax.setPrepare(ejblistener.getWorkManager().getPrepare());
		jtmax.setCommit(ejblistener.getWorkManager().getCommit());
		jtmax.setRollback(ejblistener.getWorkManager().getRollback());

		return jtmax;
	}

    public void setListener(EJBListener listener){
		this.ejblistener = listener;
    }

	public void setMin(int min){
		this.min = min;
	}

	public void setMax(int max){
		this.max = max;
	}

	public void setStep(int step){
		this.step = step;
	}

	public void setPeriod(int period){
		this.period = period;
	}

	public void setIrtPeriod(int irtPeriod){
		this.irtPeriod = irtPeriod;
	}

	public void setFdlFile(String fdlfile){
		this.fdlfile = fdlfile;
	}

	public void setDefautCharset(String charset){
		this.charset = charset;
	}

	public void setServices(JeusServices services){
		this.services = services;
	}

	public void setLogInfo(LogInfo log){
		this.log = log;
	}

	public int getCallCount(String svcname){
		return ejblistener.getWorkManager().getCallCount(svcname);
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
}
