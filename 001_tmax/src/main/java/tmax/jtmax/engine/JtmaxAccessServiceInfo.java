/*
 * Read access to a context's name and its registered bean and EJB service descriptors.
 */
package tmax.jtmax.engine;

import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;

public interface JtmaxAccessServiceInfo {
	BeansServiceDescriptor[] getBeansServiceList();
	EJBServiceDescriptor[] getEJBServiceList();
	String getName();
}
