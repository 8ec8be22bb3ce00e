/*
 * Holds the endpoint's service-name setting and splits it into single names. validate rejects only
 * an unset value, so an empty string or one made only of separators passes and yields no names.
 */
package com.renmeno.connector.spi;

import java.util.StringTokenizer;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * ActivationSpec of an inbound endpoint: ServiceName names the Tmax services it serves, several
 * separated by commas.
 */
public class TmaxActivationSpec implements ActivationSpec {
    private String serviceName;
    private transient ResourceAdapter ra;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String[] getServiceNames() {
        // Commas and spaces both act as delimiters, so "SVC1, SVC2" gives two names and repeated
        // separators produce no empty entries. A null serviceName throws here, which is why
        // validate must run first.
        StringTokenizer st = new StringTokenizer(serviceName, ", ");
        String[] names = new String[st.countTokens()];
        for (int i = 0; i < names.length; i++)
            names[i] = st.nextToken();
        return names;
    }

    public void validate() throws InvalidPropertyException {
        if (serviceName == null) throw new InvalidPropertyException("ServiceName is not set");
    }

    public ResourceAdapter getResourceAdapter() {
        return ra;
    }

    public void setResourceAdapter(ResourceAdapter ra) throws ResourceException {
        this.ra = ra;
    }
}
