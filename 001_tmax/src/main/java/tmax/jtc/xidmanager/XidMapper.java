/*
 * Maps external transaction ids to Tuxedo ids for the whole process, using static state guarded by
 * the class lock. init must run first: it picks file or no-op storage, replays stored links into
 * two maps, and raises the gtid counter to the highest recovered value. acquireTuxedoXid gives
 * every branch of one global id the same gtid and persists each link. Lookups work in both
 * directions, and removeLink drops a link from memory and from storage.
 */
package tmax.jtc.xidmanager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;
import tmax.webt.jeus.ExternalXid;
import tmax.webt.jeus.TuxedoXid;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedInt;

/**
 * @see XidMapper#saveLink(tmax.webt.jeus.ExternalXid, TuxedoXid)
 * @see XidMapper#getExternalXidList()
 *
 */
public class XidMapper {
    /**
     * Read once when the class loads. If either property is unset, links are kept in memory only.
     */
    private static String path = System.getProperty("tmax.jtc.mapper.dir");
    private static String file = System.getProperty("tmax.jtc.mapper.file");
    /**
     * Makes init run once; later calls return without touching the maps.
     */
    private static boolean inited;

    private static Map gtidMapping;
    private static Map fullMapping;

    private static SynchronizedInt sequencer;
    
    private static RelationStorage storage;
    private static final Journal logger = WebtLogger.getDefaultLogger();

    public static synchronized void init() throws IOException {
        if(inited) {
            return;
        }
        
        // Counter for new gtids. It starts at 0 and is raised during replay.
        sequencer = new SynchronizedInt(0, 1, Integer.MAX_VALUE);
        
        /**
         * gtidMapping은 external global ID에 대해 TUXEDO에서 사용한 gtid값을 갖는 Map으로
         * 동일 global transaction에 대해 동일 gtid를 갖도록 하기 위해서 사용된다.
         */
        gtidMapping = new HashMap();
        
        /**
         * FullMapping은 ExternalXid에 대해서 TuxedoXid값을 갖는 Map이다.
         */
        fullMapping = new HashMap();

        try {
            // When both directory and file name are set, file storage gets a 64 << 10 = 65536-byte
            // record area.
            storage = (path == null || file == null) ? 
                    (RelationStorage) new NullRelationStorage() : 
                    (RelationStorage) new FileRelationStorage(path, file, 64 << 10);
            storage.initialize();
        }
        catch (Throwable e) {
            logger.directLog("failed to recover storage by exception..", e);
            logger.directLog("mapping storage is disabled");
            
            storage = new NullRelationStorage();
            storage.initialize();
        }

        Iterator it = storage.getEntries().iterator();
        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            TuxedoXid txid = (TuxedoXid) entry.getKey();
            // Keeps the counter at the largest gtid seen: recovered gtids 3 and 7 leave it at 7.
            sequencer.set(Math.max(sequencer.get(), txid.getGTIDValue()));
            
            RelationFileRecord record = (RelationFileRecord) entry.getValue();
            ExternalXid exid = record.getExternal();
            fullMapping.put(exid, txid);
            // Restores the global-id-to-gtid link, so new branches of a recovered transaction
            // reuse its gtid.
            gtidMapping.put(exid.getGTID(), new Integer(txid.getGTIDValue()));
            
            if (logger.isLoggable(500)) {
                logger.debug(MessageUtil.getText("", 8300, record.getExternal(), txid));
            }
        }
        
        if (logger.isLoggable(700)) {
            logger.debug(MessageUtil.getText("", 8301, String.valueOf(sequencer.get())));
        }
        
        inited = true;
    }
    
    public static synchronized TuxedoXid acquireTuxedoXid(ExternalXid externalXid, int branchQualifierId) throws XAException {
        // All branches of one global id share one gtid. Every branch is written to storage, so
        // recovery after a crash finds each of them.
        Integer gtid = (Integer) gtidMapping.get(externalXid.getGTID());
        /**
         * 같은 global ID에 대한 Relation이 이미 있으면 gtid를 동일한 값으로 TuxedoXid를 생성해서 돌려준다.
         */
        if (gtid != null) { 
            TuxedoXid tuxedoXid = new TuxedoXid(externalXid.getFormatId(), gtid.intValue(), branchQualifierId);
            // fullMapping must hold the link before saveLink runs, because saveLink rejects ids it
            // cannot find there.
            fullMapping.put(externalXid, tuxedoXid);
            saveLink(externalXid, tuxedoXid);
            return tuxedoXid;
        }
        
        // 처음 호출되었기 때문에 새로 gtid를 생성해서 TuxedoXid를 얻는다.
        gtid = new Integer(sequencer.increment());
        // Registers the new gtid so later branches of the same global id reuse it.
        gtidMapping.put(externalXid.getGTID(), gtid);
        
        if (logger.isLoggable(500)) {
            logger.debug(MessageUtil.getText("", 8302, externalXid.getGTID(), gtid));
        }
        
        TuxedoXid tuxedoXid = new TuxedoXid(externalXid.getFormatId(), gtid
                .intValue(), branchQualifierId);
        fullMapping.put(externalXid, tuxedoXid);
        
        saveLink(externalXid, tuxedoXid);
        
        return tuxedoXid;
    }
    
    public static synchronized TuxedoXid getTuxedoXid(ExternalXid externalXid)
    throws XAException {
        TuxedoXid tuxedoXid = (TuxedoXid) fullMapping.get(externalXid);
        if (tuxedoXid != null) {
            return tuxedoXid;
        }

        throw new XAException(XAException.XAER_NOTA);
    }
    
    public static synchronized ExternalXid getRecoveredXid(TuxedoXid tuxedoXid)
    throws XAException {
        if (logger.isLoggable(500)) {
            logger.debug(MessageUtil.getText("", 8305, tuxedoXid));
        }

        // Linear scan comparing Tuxedo ids. On a match, the stored TuxedoXid is flagged as
        // recovering and its external id is returned. No match returns null.
        Iterator it = fullMapping.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            TuxedoXid recovered = (TuxedoXid) entry.getValue();
            if (recovered.equals(tuxedoXid)) {
                recovered.setRecover(true);
                return (ExternalXid) entry.getKey();
            }
        }

        return null;
    }
    
    public static synchronized Xid[] getExternalXidList() {
        if (logger.isLoggable(500)) {
            logger.debug(MessageUtil.getText("", 8306));
        }

        // Returns a new array of every mapped external id; later changes to the map do not alter
        // it.
        return (Xid[]) (Xid[])fullMapping.keySet().toArray(new Xid[fullMapping.size()]);
    }
    
    public static synchronized void saveLink(ExternalXid externalXid,
            TuxedoXid tuxedoXid) throws XAException {
        if (logger.isLoggable(500)) {
            logger.debug(MessageUtil.getText("", 8303, externalXid, tuxedoXid));
        }

        /**
         * 이는 직접 saveLink가 호출될 수 있기 때문에 validation이 필요함.
         */
        if (!fullMapping.containsKey(externalXid)) {
            throw new XAException(XAException.XAER_NOTA);
        }

        try {
            // Written with sync false, so no fsync is requested for this record.
            storage.append(tuxedoXid, externalXid, false);
        }
        catch (IOException e) {
            // A storage failure becomes XAER_RMERR, and the link stays in memory.
            throw new XAException(XAException.XAER_RMERR);
        }
    }
    
    public static synchronized void removeLink(ExternalXid externalXid) {
        if (logger.isLoggable(500)) {
            logger.debug(MessageUtil.getText("", 8304, externalXid));
        }
        
        TuxedoXid tuxedoXid = (TuxedoXid) fullMapping.remove(externalXid);
        if(tuxedoXid == null) {
            return;
        }
        
        // The gtid link for the whole global id is dropped along with this branch's link.
        gtidMapping.remove(externalXid.getGTID());

        try {
            // An IOException here is swallowed; the link is already gone from memory either way.
            storage.remove(tuxedoXid);
        }
        catch (IOException e) {
        }
    }

    /**
     * Returns mapped Xid by specified arguments for XidMapper.
     */
    public static synchronized Xid getMappedXid(Xid xid) throws XAException {
        // Wraps the raw Xid so it can be used as a map key. An unknown id raises XAER_NOTA through
        // getTuxedoXid.
        ExternalXid exid = new ExternalXid(xid);
        return getTuxedoXid(exid);
    }
}
