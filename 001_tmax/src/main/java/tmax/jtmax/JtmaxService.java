package tmax.jtmax;

import tmax.common.BufferAccess;
import tmax.webt.WebtException;

/**
 * A service that a jtmax context (or a jtc local domain) calls with the request buffer. Bean
 * services implement it with a public no-argument constructor.
 */
public interface JtmaxService {

	void initialize() throws Exception;

	void destroy() throws Exception;

	BufferAccess service(BufferAccess request) throws WebtException;
}
