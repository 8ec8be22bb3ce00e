package tmax.webt.jeus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;

/**
 * <p>
 * Xid Mapping Class .
 * This Class maintains the mapping between external xids (not Tmax proprietary xids) and tmax xids.
 * </p>
 */
public class XidMapper {

	/* mapped filename when making tmax Xid */
	private String path = null;
	private String file = null;

	/* internal data structure */
	private boolean inited;
	/**
	 * Maps an external global id to its Tmax global id number, which is shared by all branches of
	 * that global transaction.
	 */
	private Map gtidMapping;
	/**
	 * Maps each external branch xid to its Tmax xid. Its keys are exactly what recover reports.
	 */
	private Map fullMapping;
	private SynchronizedInt sequencer;

	/* mapped external xid(foreign) storage */
	private RelationStorage storage;

	/* logger */
	private Journal logger = WebtLogger.getDefaultLogger();

	/**
	 * XidMapper constructor comment.
	 */
	public XidMapper(String path, String file, Journal logger) {
		this.path = path;
		this.file = file;
		if(logger!=null) this.logger = logger;
		// An IOException from init is only logged. inited then stays false, so a later init call
		// tries again.
		try {
			init();
		} catch (IOException e) {
			if(logger!= null) logger.info("fail create xidMapper [" + path + ":" + file + "]");
		}
	}

	/**
	 * Method init.
	 * XA Mapping data structure initialize and file recovery
	 *
	 * @throws IOException
	 */
	public synchronized void init() throws IOException{
		// Idempotent: later calls keep the tables and the recovered state.
		if(inited) return;

		/* empty sequencer */
		sequencer = new SynchronizedInt(0, 1, Integer.MAX_VALUE);

		/* empty mapping table */
		gtidMapping = new HashMap();
		fullMapping = new HashMap();

		/* start storage and recovery mapping */
		try {
			// File storage is used only when both path and file are set; otherwise
			// NullRelationStorage is used.
			storage = (path!=null && file!=null)?
				new FileRelationStorage( path, file, 65536, logger):
				new NullRelationStorage();
				storage.initialize(); // recovery xid relation from file
		} catch (Throwable t) {
			logger.directLog("failed to recover storage by exception..", t);
			logger.directLog("mapping storage is disabled");
				storage = new NullRelationStorage();
				storage.initialize();
		}

		/* load/recover mapping info */
		for(Iterator it = storage.getEntries().iterator(); it.hasNext(); ) {
			java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
			TmaxXid txid = (TmaxXid)entry.getKey();
			// The sequencer resumes from the highest recovered global id so new ids do not collide
			// with stored ones; for example, stored 5 and 9 leave it at 9.
			sequencer.set(Math.max(sequencer.get(),txid.getGTIDValue()));
			RelationFileRecord  record = (RelationFileRecord)entry.getValue();
			ExternalXid exid = record.getExternal();
			fullMapping.put( exid, txid);
			gtidMapping.put( exid.getGTID(), new Integer(txid.getGTIDValue()));
			if(logger.isLoggable(500))
				logger.debug(MessageUtil.getText("", 8300, record.getExternal(), txid));
		}
		if(logger.isLoggable(700))
			logger.debug(MessageUtil.getText("", 8301, String.valueOf(sequencer.get())));

		/* initialized */
		inited = true;
	}

	/**
	 * Method acquireTmaxXid.
	 * create XID mapping. and send to Tmax handlable XID type.
	 *
	 * @param exid
	 * @param bqid
	 * @return TmaxXid
	 * @throws XAException
	 */
	public synchronized TmaxXid acquireTmaxXid(ExternalXid exid, int bqid) throws XAException {
		// 1. get format Id
		Integer tgtid = (Integer)gtidMapping.get(exid.getGTID());
		// the purpose of gtidMapping.., it supports duplicated gtid value check..
		if ( tgtid != null ) {
			TmaxXid txid = new TmaxXid( exid.getFormatId(), tgtid.intValue(), bqid) ;
			fullMapping.put(exid, txid);
			return txid; // start fast...
		}

		// 2. generate sequencer
		tgtid = new Integer(sequencer.increment());
		gtidMapping.put(exid.getGTID(), tgtid);
		if(logger.isLoggable(500))
			logger.debug(MessageUtil.getText("", 8302, exid.getGTID(), tgtid));
		// 3. create tmaxxid object
		TmaxXid txid = new TmaxXid( exid.getFormatId(), tgtid.intValue(), bqid) ;
		// This put must precede saveLink, which throws XAER_NOTA for an exid not in fullMapping.
		fullMapping.put(exid, txid);
		// 4. regist relation
		saveLink(exid, txid);

		return txid;
	}

	/**
	 * Same as acquireTmaxXid but builds a TuxedoXid. Both methods share the sequencer and the
	 * tables.
	 */
	public synchronized TuxedoXid acquireTuxedoXid(ExternalXid exid, int bqid) throws XAException {
		// 1. get format Id
		Integer tgtid = (Integer)gtidMapping.get(exid.getGTID());
		// the purpose of gtidMapping.., it supports duplicated gtid value check..
		if ( tgtid != null ) {
			TuxedoXid txid = new TuxedoXid( exid.getFormatId(), tgtid.intValue(), bqid) ;
			fullMapping.put(exid, txid);
			return txid; // start fast...
		}

		// 2. generate sequencer
		tgtid = new Integer(sequencer.increment());
		gtidMapping.put(exid.getGTID(), tgtid);
		if(logger.isLoggable(500))
			logger.debug(MessageUtil.getText("", 8302, exid.getGTID(), tgtid));
		// 3. create tmaxxid object
		TuxedoXid txid = new TuxedoXid( exid.getFormatId(), tgtid.intValue(), bqid) ;
		fullMapping.put(exid, txid);
		// 4. regist relation
		saveLink(exid, txid);

		return txid;
	}

	/**
	 * Method getTmaxXid.
	 * 
	 * @param exid
	 * @return TmaxXid
	 * @throws XAException
	 */
	public synchronized TmaxXid getTmaxXid(ExternalXid exid) throws XAException {
		// This throws XAER_NOTA for an xid that was never acquired or has already been removed.
		TmaxXid txid = (TmaxXid)fullMapping.get(exid);
		if(txid != null) return txid;
		
		throw new XAException(XAException.XAER_NOTA);
	}

	public synchronized TuxedoXid getTuxedoXid(ExternalXid exid) throws XAException {
		TuxedoXid txid = (TuxedoXid)fullMapping.get(exid);
		if(txid != null) return txid;
		
		throw new XAException(XAException.XAER_NOTA);
	}

	/**
	 * Method getRecoveredXid.
	 * 
	 * set recover flag on the mapped tmax xid.
	 *
	 * @param txid
	 * @return ExternalXid
	 * @throws XAException
	 */
	public synchronized ExternalXid getRecoveredXid(TmaxXid txid) throws XAException {
		if(logger.isLoggable(500))
			logger.debug(MessageUtil.getText("", 8305, txid));
		// This is a linear scan. Only the first match is flagged, and commit and rollback then
		// send it with the recover flag.
		for(Iterator it = fullMapping.entrySet().iterator(); it.hasNext(); ) {
			java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
			TmaxXid recovered = (TmaxXid)entry.getValue();
			if(recovered.equals(txid)) {
				recovered.setRecover(true);
				return (ExternalXid) entry.getKey();
			}
		}
		throw new XAException(XAException.XAER_NOTA);
	}

	/**
	 * Method getExternalXidList.
	 *
	 * return external xid list
	 * 
	 * @return Xid[]
	 */
	public synchronized Xid[] getExternalXidList() {
		if(logger.isLoggable(500))
			logger.debug( MessageUtil.getText("", 8306));
		// Returns a fresh array, so later mapping changes do not alter it.
		return (Xid[]) fullMapping.keySet().toArray(new Xid[fullMapping.size()]);
	}

	/**
	 * Method saveLink.
	 * This method pairs with acquireTmaxXid()..
	 *
	 * @param exid
	 * @param txid
	 * @throws XAException
	 */
	public synchronized void saveLink(ExternalXid exid, TmaxXid txid) throws XAException{
		if(logger.isLoggable(500))
			logger.debug(MessageUtil.getText("", 8303, exid, txid));
		if(!fullMapping.containsKey(exid)) {
			throw new XAException( XAException.XAER_NOTA);
		}
		try {
			storage.append(txid, exid, false);
		} catch (IOException e) {
			throw new XAException( XAException.XAER_RMERR); // save failed.
		}
	}


	/**
	 * Method removeLink.
	 *
	 * remove mapping for external xid
	 * 
	 * @param exid
	 */
	public synchronized void removeLink(ExternalXid exid) {
		if(logger.isLoggable(500))
			logger.debug(MessageUtil.getText("", 8304, exid));
		// Dropping the gtid entry makes the next acquire for this global id allocate a new number,
		// even while other branches of it remain mapped.
		TmaxXid txid = (TmaxXid)fullMapping.remove(exid);
		if(txid == null)
			return; // already removed.
		gtidMapping.remove(exid.getGTID());
		try {
			// A storage failure is ignored, because the in-memory link is already gone.
			storage.remove(txid);
		} catch (IOException e) {
			// write exception is ignored.
		}
	}

	/**
	 * Method getMappedXid.
	 *
	 * return mapped tmax xid
	 *
	 * @param xid
	 * @return Xid
	 * @throws XAException
	 */
	public synchronized Xid getMappedXid(Xid xid) throws XAException {
		ExternalXid exid = new ExternalXid(xid);
		return getTmaxXid(exid);
	}
}
