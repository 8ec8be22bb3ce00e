/*
 * Rebuilds a TuxXADataSource from the Reference that its getReference produced. It reads the
 * domain name at position 0 and the path at position 1, so the two classes must keep that order.
 * The name, context and environment arguments are ignored.
 */
package tmax.jtc.external;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public final class TuxXADataSourceFactory implements ObjectFactory {

	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable environment) throws Exception {
		// Any object other than a Reference throws ClassCastException here.
		Reference ref = (Reference) obj;
		String remoteDomainName = (String) ref.get(0).getContent();
		String propertyPath = (String) ref.get(1).getContent();
		TuxXADataSource datasource = new TuxXADataSource(remoteDomainName,
				propertyPath);
		return datasource;
	}

}
