/*
 * Registry for one jtmax context: each added EJB or bean descriptor is wrapped in a service object
 * stored by service name for getService, and the descriptor itself is also kept in a per-kind list
 * exposed through JtmaxAccessServiceInfo. Lookup is by exact name and fails with WebtException
 * code 6 when nothing is registered.
 */
package tmax.jtmax.engine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.webt.WebtException;

/**
 * This class keeps the service objects of a jtmax context, looked up by
 *   service name to process requested services.
 *
 */
public class JeusServices implements JtmaxAccessServiceInfo {
    /**
     * LinkedHashMap keeps registration order for toString. Adding a name twice replaces the map
     * entry but leaves both descriptors in the vectors.
     */
    private Map infoMap = new LinkedHashMap();
    private Vector beansService = new Vector();
    private Vector ejbService = new Vector();

    private String contextName;

    /**
     * add serivce info
     * @param serviceDesc
     */
    public void addService(EJBServiceDescriptor serviceDesc) {
        JtmaxService service = new JtmaxEJBService(serviceDesc);
        infoMap.put(serviceDesc.getServiceName(), service);
        ejbService.add(serviceDesc);
    }

    /**
     * add serivce info
     * @param serviceDesc
     */
    public void addService(BeansServiceDescriptor serviceDesc) {
        JtmaxService service = new JtmaxBeansService(serviceDesc);
        infoMap.put(serviceDesc.getServiceName(), service);
        beansService.add(serviceDesc);
    }


    public JtmaxService getService(String serviceName) throws WebtException {
        JtmaxService service = (JtmaxService)infoMap.get(serviceName);

        if(service == null) {
            throw new WebtException(6, "Cannot find service : " + serviceName);
        }

        return service;
    }

    /**
     * data dump
     * @return
     */
    public String toString() {
        StringBuffer print = new StringBuffer();

        Object[] descs = null;
        print.append("\n\t>>>>> Tuxedo Inboud Service(s) <<<<<\n");
        // The typed array needs every stored service to be a JtmaxServiceHandle, which supplies
        // configuration(); each printed line is one service.
        descs = infoMap.values().toArray(new JtmaxServiceHandle[infoMap.size()]);

        for(int i = 0; i < descs.length; i++){
            print.append('\t').append(((JtmaxServiceHandle)descs[i]).configuration()).append('\n');
        }

        return print.toString();
    }

    public BeansServiceDescriptor[] getBeansServiceList() {
        return (BeansServiceDescriptor[])beansService.toArray(new BeansServiceDescriptor[0]);
    }

    public EJBServiceDescriptor[] getEJBServiceList() {
        return (EJBServiceDescriptor[])ejbService.toArray(new EJBServiceDescriptor[0]);
    }

    public void setName(String name){
        this.contextName = name;
    }

    public String getName(){
        return this.contextName;
    }

    /**
     * Returns the live Vector, so a caller's changes alter this registry's list; getEJBServiceList
     * returns a separate array instead.
     */
    public Vector getEJBService() {
        return ejbService;
    }
}
