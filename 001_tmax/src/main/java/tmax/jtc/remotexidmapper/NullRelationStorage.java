/*
 * Stores no relations: initialize, append and remove all do nothing, so no file is opened and
 * nothing is written.
 */
package tmax.jtc.remotexidmapper;

import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public class NullRelationStorage extends RelationStorage {
	
	public void initialize() {}
    
    public void append(final TuxedoXid txid, final ExternalXid exid, final boolean sync) {}
    
    public void remove(final TuxedoXid txid) {}
}
