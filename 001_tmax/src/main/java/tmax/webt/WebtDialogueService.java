/*
 * Runs a conversational exchange with one named service over a WebtConnection. tpconnect asks the
 * connection for a DialogueQueue and keeps it in the dialogue field; tpsend, tprecv and the
 * send/receive state checks all pass that queue back to the connection or query it. Every
 * operation that needs the queue first calls checkDialgueSesion, so tpconnect must come first. The
 * shorter overloads fill the missing buffer or attribute with null and delegate to the full forms,
 * which are synchronized on the service object.
 */
package tmax.webt;

import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.util.MessageUtil;

public class WebtDialogueService extends WebtRemoteService{
    /**
     * Null until tpconnect runs; each later tpconnect replaces it with the queue the connection
     * returns.
     */
    private DialogueQueue dialogue;

    public WebtDialogueService(String svcname, WebtConnection con) {
        super(svcname, con);
    }
    
    public void tpconnect(boolean recvNext) throws WebtServiceException, WebtIOException, WebtTXException, WebtDialogueException {
        tpconnect(null, null, recvNext);
    }

    public void tpconnect(WebtBuffer sndbuf, boolean recvNext) throws WebtServiceException, WebtIOException, WebtTXException, WebtDialogueException {
        tpconnect(sndbuf, null, recvNext);
    }

    public synchronized void tpconnect(WebtAttribute attr, boolean recvNext) throws WebtServiceException, WebtIOException, WebtTXException, WebtDialogueException {
        tpconnect(null, attr, recvNext);
    }

    public synchronized void tpconnect(WebtBuffer sndbuf, WebtAttribute attr, boolean recvNext)
            throws WebtIOException, WebtServiceException, WebtTXException{
        
		//retrieve dialogue socket object
		dialogue = connection.tpconnect(sndbuf, this.serviceName, attr, recvNext);    
    }

    public void tpsend(WebtBuffer tx, boolean recvNext) throws WebtServiceException, WebtIOException, WebtDialogueException {
        tpsend(tx, null, recvNext);
    }
    
    public synchronized void tpsend(WebtBuffer tx, WebtAttribute attr, boolean recvNext)
            throws WebtServiceException, WebtIOException, WebtDialogueException {

        checkDialgueSesion();
        
        // The debug text is only built when level 500 is loggable; a null attribute appears as
        // TPRECVONLY.
        if(logger.isLoggable(500))
        	logger.debug(MessageUtil.getText(connectionID, 4101, (attr==null?"TPRECVONLY":attr.toString())));
        
        connection.tpsend(dialogue, tx, attr, recvNext);

        if(logger.isLoggable(500))
        	logger.debug(MessageUtil.getText(connectionID, 4102));
    
    }
    
    public WebtBuffer tprecv()
            throws WebtIOException, WebtServiceException, WebtDialogueException {
        return tprecv(null);
    }
    
    public synchronized WebtBuffer tprecv(WebtAttribute attr)
            throws WebtIOException, WebtServiceException, WebtDialogueException {

        checkDialgueSesion();
        
        // A null attribute appears as TPNOFLAGS in the debug entry.
        if(logger.isLoggable(500))
        	logger.debug(MessageUtil.getText(connectionID, 4103, (attr==null?"TPNOFLAGS":attr.toString())));
        
        WebtBuffer buffer = connection.tprecv(dialogue,attr);

        if(logger.isLoggable(500))
        	logger.debug(MessageUtil.getText(connectionID, 4104));

        return buffer;
    }
    
    /**
     * <p>Disconnect Dialogue Service.</p>
     * <p>Does nothing if no dialogue has been connected.</p>
     */
    public synchronized void tpdiscon() throws WebtIOException, WebtServiceException{
        if(dialogue==null)
            return;
        // The field is not cleared, so isClosed afterwards depends on the queue reporting itself
        // closed.
        connection.tpdiscon(dialogue);
    }//end of tpdiscon()
    
    public synchronized boolean isSendNext() throws WebtServiceException{
        checkDialgueSesion();
        return dialogue.canSend();
    }
    public synchronized boolean isReceiveNext()  throws WebtServiceException{
        checkDialgueSesion();
        return dialogue.canReceive();
    }
    /**
     * Returns true rather than throwing when no dialogue has been connected.
     */
    public synchronized boolean isClosed(){
        return dialogue==null||dialogue.isClosed();
    }    
    
    private void checkDialgueSesion() throws WebtServiceException{
        if(dialogue==null){
        	if(logger.isLoggable(700))
        		logger.log(MessageUtil.getText(connectionID, 4100));
            // Uses error code 2 and the same message 4100 text that is logged at level 700.
            throw new WebtServiceException(2,
            							   MessageUtil.getText(connectionID, 4100));
        }
    }
    
}//end of WebtDialogueService
