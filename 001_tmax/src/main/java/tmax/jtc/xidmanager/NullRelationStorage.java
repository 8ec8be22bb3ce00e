/*
 * Keeps nothing on disk: initialize, append and remove do nothing, so links live only in memory.
 */
package tmax.jtc.xidmanager;

import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;

public class NullRelationStorage extends RelationStorage {
    
    public NullRelationStorage() {
    }

    public void initialize() {
    }

    public void append(TuxedoXid tuxedoXid, ExternalXid externalXid, boolean sync) {
    }

    public void remove(TuxedoXid tuxedoXid) {
    }
}
