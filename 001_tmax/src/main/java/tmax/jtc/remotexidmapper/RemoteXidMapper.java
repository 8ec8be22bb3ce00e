/*
 * Keeps an in-memory map from TuxedoXid to ExternalXid and mirrors it into a RelationStorage. The
 * constructor reads the mapper directory and file-prefix system properties and calls init. init
 * opens file storage, or a NullRelationStorage when the directory is unset or opening fails. It
 * then replays the stored entries into the map and raises the sequencer to the highest GTID seen.
 * saveLink and removeLink change the map and the storage together, while lookups read only the
 * map; put and remove simply delegate to them.
 */
package tmax.jtc.remotexidmapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.XAException;

import tmax.common.util.logging.Journal;
import tmax.jtc.xidmanager.FileRelationStorage;
import tmax.jtc.xidmanager.NullRelationStorage;
import tmax.jtc.xidmanager.RelationFileRecord;
import tmax.jtc.xidmanager.RelationStorage;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;

public class RemoteXidMapper {
	private String path;
	private String file;
	
    private boolean inited;
	private Map fullMapping;
    private SynchronizedInt sequencer;
    
    private RelationStorage storage;
    
    private Journal logger = WebtLogger.getDefaultLogger();
     
	public RemoteXidMapper(String domainName, String inout) throws IOException {
        path = System.getProperty("tmax.jtc.mapper.dir");
        // String concatenation yields a non-null name even when the property is unset, so the
        // storage choice in init depends on path; domain "D1" with inout "in" gives prefix +
        // "D1.in".
        file = System.getProperty("tmax.jtc.mapper.file") + domainName + "." + inout;

        init();
	}

	public synchronized void init() throws IOException {
		// Calls after the first successful run return at once, so reinitializing never drops the
		// current map.
		if (inited) return;

		sequencer = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
		fullMapping = new HashMap();

        try {
            storage = (path != null && file != null) ?
                            new FileRelationStorage(path, file, 64*1024) :
                            new NullRelationStorage();
            storage.initialize();
        } catch (Throwable t) {
            logger.directLog("failed to recover storage by exception..", t);
            logger.directLog("mapping storage is disabled");
            
            // Falls back so the mapper keeps working from memory when the file cannot be opened or
            // recovered.
            storage = new NullRelationStorage();
            storage.initialize();
        }

        //recovery System Inconsistency
        Iterator it = storage.getEntries().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();

            TuxedoXid txid = (TuxedoXid)entry.getKey();
            // Keeps the sequencer at the largest GTID among recovered xids; stored GTIDs 5 and 12
            // leave it at 12.
            sequencer.set(Math.max(sequencer.get(), txid.getGTIDValue()));
            
            RelationFileRecord record = (RelationFileRecord)entry.getValue();
            ExternalXid exid = record.getExternal();

            fullMapping.put(txid, exid);

            if (logger.isLoggable(500)) logger.debug(MessageUtil.getText("", 8300 , record.getExternal(), txid));
        }

        if (logger.isLoggable(700)) logger.debug(MessageUtil.getText("", 8301, String.valueOf(sequencer.get())));

		inited = true;
	}

    public synchronized void saveLink(TuxedoXid txid, int result, int state) throws XAException {

        // The link value is an ExternalXid built from a TuxedoXid carrying result and state; get
        // later returns its format id.
        TuxedoXid tempXid = new TuxedoXid(result, state, 0);
        ExternalXid exid = new ExternalXid(tempXid);

        if (logger.isLoggable(500)) logger.debug(MessageUtil.getText("", 8303, exid, txid));
        // The map is updated before the storage, so on IOException the in-memory link remains
        // while XAER_RMERR is thrown.
        fullMapping.put(txid, exid);
     
        try {
            storage.append(txid, exid, false);
        } catch (IOException e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    public synchronized TuxedoXid removeLink(TuxedoXid txid) {
        if (logger.isLoggable(500)) logger.debug(MessageUtil.getText("", 8304, txid));
        ExternalXid exid = (ExternalXid)fullMapping.remove(txid);
        // Unknown xids return null without touching the storage.
        if (exid == null) return null;

        try {
            storage.remove(txid);
        } catch (IOException e) {
            // storage failure is ignored
        }
        
        // Returns the xid once the map entry is gone, even if the storage removal failed.
        return txid;
    }

	public synchronized boolean containsKey(TuxedoXid jxid) {
        ExternalXid exid = (ExternalXid)fullMapping.get(jxid);
        if (exid != null) {
            return true;
        }

		return false;
	}

	public void put(TuxedoXid xid, int result, int state) throws XAException {
        saveLink(xid, result, state);
    }

	public TuxedoXid remove(TuxedoXid xid) {
        return removeLink(xid);
	}

	public synchronized int get(TuxedoXid xid) {
		ExternalXid exid = (ExternalXid)fullMapping.get(xid);
		// -1 means no mapping exists for this xid.
		if (exid == null) return -1;
		
		return exid.getFormatId();
	}
	
	public synchronized ExternalXid getEx(TuxedoXid xid) {
		ExternalXid exid = (ExternalXid)fullMapping.get(xid);
		
		return exid;
	}

	public synchronized int size() {
		return fullMapping.size();
	}

	public synchronized boolean isEmpty() {
		return fullMapping.isEmpty();
	}

    public synchronized Iterator keySetIterator() {
        // Iterates over a copy, so callers can walk the keys while other threads change the map.
        return new java.util.ArrayList(fullMapping.keySet()).iterator();
    }

	/**
	 * Returns the live key view without locking, unlike keySetIterator.
	 */
	public Set keySet() {
        return fullMapping.keySet();
    }
}
