package tmax.jtmax.engine;

import tmax.jtmax.JtmaxService;

/**
 * The service objects a context keeps; configuration() gives the line printed for each.
 */
public interface JtmaxServiceHandle extends JtmaxService {

	String configuration();
}
