/*
 * Runs a bean-style service from its descriptor in one of two modes. Normally one instance is
 * built by initialize, or lazily by the first service call, reused for every request and released
 * by destroy; in per-invoke mode each service call builds, uses and destroys its own instance.
 * Building always means desc.initialize, which instantiates by reflection and applies property
 * setters, then the instance's own initialize.
 */
package tmax.jtmax.engine;

import tmax.common.BufferAccess;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.webt.WebtException;

public class JtmaxBeansService implements JtmaxServiceHandle {

    private BeansServiceDescriptor desc;
    private JtmaxService service;

    public JtmaxBeansService(BeansServiceDescriptor desc) {
        this.desc = desc;
    }

    public void initialize() throws Exception {
        if(desc.isCreatePerInvoke()) return;

        service = initService();
    }

    public void destroy() throws Exception {
        // Skips when nothing was created or in per-invoke mode, since service() destroys each of
        // those instances after its call.
        if(service == null || desc.isCreatePerInvoke()) return;

        service.destroy();
    }

    public BufferAccess service(BufferAccess request) throws WebtException {
        JtmaxService current;
        if(desc.isCreatePerInvoke()) {
            // a fresh instance for every invocation
            current = initService();
        } else {
            // Covers a call made before initialize() has run.
            if(service == null) service = initService();
            current = service;
        }
        try {
            return current.service(request);
        } finally {
            if(desc.isCreatePerInvoke()) {
                // Destroy failures are swallowed so they neither replace the returned response nor
                // mask an exception thrown by service.
                try {
                    current.destroy();
                } catch(Exception e) {
                    // the per-invoke instance is discarded either way
                }
            }
        }
    }

    /**
     * Both steps report failure as WebtException code 24, with messages telling instantiation
     * apart from initialization.
     */
    private JtmaxService initService() throws WebtException {
        JtmaxService service = createServiceInstance();

        try {
            service.initialize();
        }catch(Exception e) {
            throw new WebtException(24, "failed to initialize service", e);
        }

        return service;
    }

    private JtmaxService createServiceInstance() throws WebtException {
        try {
            return desc.initialize();
        }catch(Exception e){
            throw new WebtException(24, "failed to instantiate service instance", e);
        }
    }

    public String configuration() {
        return desc.configuration();
    }
}
