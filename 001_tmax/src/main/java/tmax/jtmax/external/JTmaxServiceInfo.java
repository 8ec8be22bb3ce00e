/*
 * Serializable record of one EJB service: its service name, export name and method name.
 * JTmaxAdmin builds one from each EJBServiceDescriptor, and no setters change it afterwards.
 */
package tmax.jtmax.external;

import java.io.Serializable;

public class JTmaxServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String svcname;
	private String exportname;
	private String methodname;
	
	public JTmaxServiceInfo(String svcname, String exportname, String methodname){
		this.svcname = svcname;
		this.exportname = exportname;
		this.methodname = methodname;
	}
	
	public String getServiceName(){
		return svcname;
	}
	
	public String getExportName(){
		return exportname;
	}
	
	public String getMethodName(){
		return methodname;
	}
}
