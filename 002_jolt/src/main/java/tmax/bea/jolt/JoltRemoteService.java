/*
 * Sends a request to one named remote service over a session's Webt connection and exposes the
 * reply through the Message getters. The add, set and delete methods build sndbuf lazily, and the
 * first write decides what kind of buffer it is. call then passes sndbuf to tpcall and stores the
 * reply in rcvbuf. getOccurrenceCount and the Def getters read only rcvbuf, so they return 0 or
 * the caller's default until call has stored a reply. Buffer errors are rethrown as
 * ServiceException, and service failures as ApplicationException after the failure reply has been
 * kept in rcvbuf.
 */
package tmax.bea.jolt;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.WebtRemoteService;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtTXException;
import tmax.webt.WebtTransaction;
import tmax.webt.io.WebtLogger;

public class JoltRemoteService extends JoltRequest implements Message {
	/**logger*/
	protected final Journal logger;
	
	
	/** remote service */
	protected WebtRemoteService service;
	/** buffer sent to this service */
	protected WebtBuffer sndbuf;
	/** buffer received as result of this service */
	protected WebtBuffer rcvbuf;
	
	/**
	 * Number of bytes appended by addCarray since the last clear or call. It is the offset where
	 * the next addCarray writes, and no other write method changes it.
	 */
	private int len = 0;
	
	/**
	 * Leaves service null, so getName, the first write to sndbuf and call all depend on a subclass
	 * assigning service before they run.
	 */
	protected JoltRemoteService(Session session) throws ServiceException {
		super(session);
		logger = WebtLogger.getDefaultLogger();
	}
	
	/**
	 * Constructor of JoltRemoteService
	 * 
	 * @param svcname
	 * 		service name
	 * @param session
	 * 		session
	 */
	public JoltRemoteService(String svcname, Session session)
			throws ServiceException {
		super(session);
		// Binds the service name to the session's connection. Because of the cast, a Session that
		// is not a JoltSession fails with ClassCastException before any service is made.
		try {
			service = new WebtRemoteService(svcname,
					((JoltSession) session).getWebtConnection());
		} catch (WebtServiceException e) {
			throw new ServiceException("fail to init JoltRemoteService", e);
		}
		logger = WebtLogger.getDefaultLogger();
	}

	
	/**
	 * release resources used on JoltRemoteService
	 */
	public void done() {
		//nothing to do
	}
	
	/**
	 * Get the type of this request
	 */
	@Override
	public int getRequestType() {
		return 7;
	}
	
	/**
	 * Get the service name
	 */
	@Override
	public String getName() {
		return service.getServiceName();
	}
	
	public int getApplicationCode() {
		// Reads the user return code of the last reply, including a failure reply that call stored
		// before throwing. Returns 0 before any reply.
		return ((rcvbuf != null) ? rcvbuf.getUserReturnCode() : 0);
	}
	
	/**
	 * Get service definition
	 * 
	 * @return JoltDefinition
	 */
	public JoltDefinition getDefinition() {
		// Looks up the static table filled by JoltRepositoryLoader.loadRepository, keyed by
		// service name. Returns null if nothing was loaded or the name was not listed.
		JoltDefinition def = JoltRepositoryLoader.getDefinition(getName());
		return def;
	}
	
	/**
	 * clear all buffer sent by user (JoltMessage)
	 */
	@Override
	public void clear() {
		// Only the outgoing side is reset, and rcvbuf still holds the last reply. The next write
		// creates a new buffer and chooses its kind again.
		sndbuf = null;
		len = 0;
	}
	
	@Override
	public void addCarray(String name, byte[] value) {
		// A carray buffer is made only when nothing has been written yet; a buffer already made by
		// another method is reused as it is.
		if(sndbuf == null) {
			sndbuf = service.createCarrayBuffer();
		}
		
		try {
			// Appends at the running offset. For example, values of 3 and 5 bytes go to offsets 0
			// and 3, leaving len at 8. len advances only after a successful write. (The buffer's
			// setBytes(offset, value) takes a slice of value, so the bytes are joined here.)
			byte[] data = new byte[len + value.length];
			if(len > 0) System.arraycopy(sndbuf.getBytes(), 0, data, 0, len);
			System.arraycopy(value, 0, data, len, value.length);
			sndbuf.setBytes(data);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
		len += value.length;
	}
	@Override
	public void addByte(String name, byte value) {
		// The first write decides the buffer kind, here a field buffer. This method and the other
		// add methods pass the value to the named field's add, where the set methods use replace
		// at an index.
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
	}
	@Override
	public void addShort(String name, short value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
	}
	@Override
	public void addInt(String name, int value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
	}
	@Override
	public void addFloat(String name, float value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
	}
	@Override
	public void addDouble(String name, double value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}
		try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	@Override
	public void addString(String name, String value) {
		if(sndbuf == null) {
    		sndbuf = service.createFieldBuffer();
    	}
    	try {
			sndbuf.createField(name).add(value);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	@Override
	public void addBytes(String name, byte[] value, int len ) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
    	try {
			sndbuf.createField(name).add(value, 0, len);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}	
	
	@Override
	public void setByte(String name, byte value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
		try {
			WebtField field = sndbuf.createField(name);
			// Replaces occurrence 0 of the field. The set methods for the other types do the same,
			// while the Item variants take the index from the caller.
			field.replace(value, 0);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	
	/*
	 * (non-Javadoc)
	 * @see tmax.bea.jolt.Message#setShort(String, short)
	 */
	@Override
	public void setShort(String name, short value) {
		if(sndbuf == null) {
    		sndbuf = service.createFieldBuffer();
    	}
    	try {
    		WebtField field = sndbuf.createField(name);
    		field.replace(value, 0);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see tmax.bea.jolt.Message#setInt(String, int)
	 */
	@Override
	public void setInt(String name, int value) {
		if(sndbuf == null) {
    		sndbuf = service.createFieldBuffer();
    	}
    	try {
    		WebtField field = sndbuf.createField(name);
    		field.replace(value, 0);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see tmax.bea.jolt.Message#setFloat(String, float)
	 */
	@Override
	public void setFloat(String name, float value) {
		if(sndbuf == null) {
    		sndbuf = service.createFieldBuffer();
    	}
    	try {
    		WebtField field = sndbuf.createField(name);
    		field.replace(value, 0);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see tmax.bea.jolt.Message#setDouble(String, double)
	 */
	@Override
	public void setDouble(String name, double value) {
		if(sndbuf == null) {
    		sndbuf = service.createFieldBuffer();
    	}
    	try {
    		WebtField field = sndbuf.createField(name);
    		field.replace(value, 0);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see tmax.bea.jolt.Message#setString(String, String)
	 */
	@Override
	public void setString(String name, String value) {
    	if(sndbuf == null) {
    		// The buffer kind is chosen only here, on the first write: the name STRING gives a
    		// string buffer and any other name a field buffer. Later calls reuse that buffer
    		// whatever name they pass.
    		if(name.equals("STRING"))
    			sndbuf = service.createStringBuffer();
    		else 
    			sndbuf = service.createFieldBuffer();
    	}
    	try {
    		// A buffer of type 2 stores the value as occurrence 0 of the named field. Any other
    		// type takes the value as its whole content and ignores name.
    		if(sndbuf.getBufferType() == 2) {
	    		WebtField field = sndbuf.createField(name);
	    		field.replace(value, 0);
    		} else {
    			sndbuf.setString(value);
    		}
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}

	/*
	 * (non-Javadoc)
	 * @see tmax.bea.jolt.Message#setBytes(String, byte[], int)
	 */
	@Override
	public void setBytes(String name, byte[] value, int len) {
		if(sndbuf == null) {
    		// Makes the same choice as setString, keyed on the name CARRAY: that name makes a
    		// carray buffer and any other name a field buffer.
    		if(name.equals("CARRAY")) 
    			sndbuf = service.createCarrayBuffer();
    		else 
    			sndbuf = service.createFieldBuffer();
    	}
    	try {
    		// For a field buffer, the slice value[0..len) replaces occurrence 0; otherwise the
    		// same slice becomes the whole buffer. The len used here is the parameter, and the
    		// append offset kept by addCarray stays as it was.
    		if(sndbuf.getBufferType() == 2) {
	    		WebtField field = sndbuf.createField(name);
	    		field.replace(value, 0, len, 0);
    		} else {
    			sndbuf.setBytes(value, 0, len);
    		}
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}

	@Override
	public void setByteItem(String name, int i, byte value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
		
		try {
			// i selects which occurrence of the field is replaced. Whatever replace rejects
			// surfaces as a ServiceException.
			sndbuf.createField(name).replace(value, i);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}				
	}
	@Override
	public void setShortItem(String name, int i, short value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
		
		try {
			sndbuf.createField(name).replace(value, i);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	@Override
	public void setIntItem(String name, int i, int value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
		
		try {
			sndbuf.createField(name).replace(value, i);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	@Override
	public void setFloatItem(String name, int i, float value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
		
		try {
			sndbuf.createField(name).replace(value, i);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	@Override
	public void setDoubleItem(String name, int i, double value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
		
		try {
			sndbuf.createField(name).replace(value, i);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}	
	
	@Override
	public void setStringItem(String name, int i, String value) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
		
		try {
			sndbuf.createField(name).replace(value, i);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	
	@Override
	public void setBytesItem(String name, int i, byte[] value, int len) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
		}	
		
		try {
			// Replaces occurrence i with the first len bytes of value.
			sndbuf.createField(name).replace(value, 0, len, i);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	
	@Override
	public void delete(String name) {
		// With no send buffer there is nothing to remove, so an empty field buffer is created and
		// the method returns. Later setString or setBytes calls then write to this field buffer
		// even when the name is STRING or CARRAY.
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
			return;
		}	
		
		try {
			// Removes occurrence 0 of the field; deleteItem removes occurrence i instead.
			sndbuf.createField(name).remove(0);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}			
	}

	@Override
	public void deleteItem(String name, int i) {
		if(sndbuf == null) {
			sndbuf = service.createFieldBuffer();
			return;
		}	
		
		try {
			sndbuf.createField(name).remove(i);
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}				
	}
	
	@Override
	public int getOccurrenceCount(String name) {
		// Counts occurrences in the reply, not in the request being built. Returns 0 before any
		// call or when the reply lacks the field.
		if(rcvbuf == null) return 0;
		
		try {
			WebtField field = rcvbuf.getField(name);
			if(field == null)
				return 0;
			
			return field.size();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}
	
	@Override
	public byte getByteDef(String name, byte defaultValue) {
		// Each Def getter reads occurrence 0 of the reply field and returns defaultValue at the
		// first missing piece: no reply, no field, or no element. A WebtBufferException from the
		// lookup or the conversion is not absorbed but rethrown as ServiceException.
		if(rcvbuf == null) return defaultValue;
		
		try {
			WebtField field = rcvbuf.getField(name);
			if(field == null)
				return defaultValue;
			
			WebtFieldElement e = field.get(0);
			if(e == null)
				return defaultValue;
			
			return e.byteValue();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}			
	}

	@Override
	public short getShortDef(String name, short defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		try {
			WebtField field = rcvbuf.getField(name);
			if(field == null)
				return defaultValue;
			
			WebtFieldElement e = field.get(0);
			if(e == null)
				return defaultValue;
			
			return e.shortValue();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}			
	}
	
	@Override
	public int getIntDef(String name, int defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		try {
			WebtField field = rcvbuf.getField(name);
			if(field == null)
				return defaultValue;
			
			WebtFieldElement e = field.get(0);
			if(e == null)
				return defaultValue;
			
			return e.intValue();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}			
	}

	@Override
	public float getFloatDef(String name, float defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		try {
			WebtField field = rcvbuf.getField(name);
			if(field == null)
				return defaultValue;
			
			WebtFieldElement e = field.get(0);
			if(e == null)
				return defaultValue;
			
			return e.floatValue();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}			
	}

	@Override
	public double getDoubleDef(String name, double defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		try {
			WebtField field = rcvbuf.getField(name);
			if(field == null)
				return defaultValue;
			
			WebtFieldElement e = field.get(0);
			if(e == null)
				return defaultValue;
			
			return e.doubleValue();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}			
	}
	
	@Override
	public String getStringDef(String name, String defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		try {
			WebtField field = rcvbuf.getField(name);
			if(field == null)
				return defaultValue;
			
			WebtFieldElement e = field.get(0);
			if(e == null)
				return defaultValue;
			
			return  e.stringValue();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}			
	}
	
	
	@Override
	public byte[] getBytesDef(String name, byte[] defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		try {
			WebtField field = rcvbuf.getField(name);
			if(field == null)
				return defaultValue;
			
			WebtFieldElement e = field.get(0);
			if(e == null)
				return defaultValue;
			
			return  e.bytesValue();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}					
	}	

	@Override
	public byte getByteItemDef(String name, int i, byte defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		// Unlike the Def getters, only the field lookup can throw here. Once the field is found,
		// any Throwable from get(i) or from the conversion yields defaultValue, so an index past
		// the last occurrence gives defaultValue whether get returns null or throws.
		WebtField field = null;
		try {
			field = rcvbuf.getField(name);
		} catch(WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
			
		if(field == null) return defaultValue;
	
		// The debug text is built only when the logger accepts level 500, so the concatenation and
		// field.toString are skipped otherwise.
		if(logger.isLoggable(500))
			logger.debug("[JTWRPP-005]  getByteItemDef("+name+", "+ i+ ") called with field = "+ field.toString());

		try{
			WebtFieldElement e = field.get(i);
			if(e == null) 
				return  defaultValue;
			else
				return  e.byteValue();
			
		} catch ( Throwable t){
				return  defaultValue;
		}
	}
	
	@Override
	public short getShortItemDef(String name, int i, short defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		WebtField field = null;
		try {
			field = rcvbuf.getField(name);
		} catch(WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
		
		if(field == null) return defaultValue;
	
		try{
			WebtFieldElement e = field.get(i);
			if(e == null) 
				return  defaultValue;
			else
				return  e.shortValue();	
		} catch ( Throwable t){
			return  defaultValue;
		}
	}

	@Override
	public int getIntItemDef(String name, int i, int defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		WebtField field = null;
		try {
			field = rcvbuf.getField(name);
		} catch(WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
		
		if(field == null) return defaultValue;
	
		try{
			WebtFieldElement e = field.get(i);
			if(e == null) 
				return  defaultValue;
			else
				return  e.intValue();	
		} catch ( Throwable t){
			return  defaultValue;
		}
	}
	
	@Override
	public float getFloatItemDef(String name, int i, float defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		WebtField field = null;
		try {
			field = rcvbuf.getField(name);
		} catch(WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
		
		if(field == null) return defaultValue;
	
		try{
			WebtFieldElement e = field.get(i);
			if(e == null) 
				return  defaultValue;
			else
				return  e.floatValue();	
		} catch ( Throwable t){
			return  defaultValue;
		}
	}	

	@Override
	public double getDoubleItemDef(String name, int i, double defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		WebtField field = null;
		try {
			field = rcvbuf.getField(name);
		} catch(WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
		
		if(field == null) return defaultValue;
	
		try{
			WebtFieldElement e = field.get(i);
			if(e == null) 
				return  defaultValue;
			else
				return  e.doubleValue();	
		} catch ( Throwable t){
			return  defaultValue;
		}
	}	
	
	@Override
	public String getStringItemDef(String name, int i, String defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		if(logger.isLoggable(500))
			logger.debug("[JTWRPP-006] name = " + name);

		WebtField field = null;
		try {
			field = rcvbuf.getField(name);
		} catch(WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
		if(field == null) 
			return defaultValue;
		
		try{
			WebtFieldElement e = field.get(i);
			if(e == null) 
				return  defaultValue;
			else {
				// Reads stringValue once for the debug line and again for the result; either read
				// throwing gives defaultValue through the catch below.
				if(logger.isLoggable(500))
					logger.debug("[JTWRPP-007] WebtFieldElement = " + e.stringValue());
				return e.stringValue();	
			}
		} catch ( Throwable t){
			return  defaultValue;
		}
	}

	@Override
	public byte[] getBytesItemDef(String name, int i, byte[] defaultValue) {
		if(rcvbuf == null) return defaultValue;
		
		WebtField field = null;
		try {
			field = rcvbuf.getField(name);
		} catch(WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}
		
		if(field == null) return defaultValue;
	
		try{
			WebtFieldElement e = field.get(i);
			if(e == null) 
				return  defaultValue;
			else
				return  e.bytesValue();	
		} catch ( Throwable t){
			return  defaultValue;
		}
	}
	
	/**
	 * Returns the received buffer as byte array
	 */
	public byte[] getBytes() {
		try {
			// Returns the raw bytes of the last reply. rcvbuf is assigned only in call, so this
			// needs a prior call.
			return rcvbuf.getBytes();
		} catch (WebtBufferException b) {
			throw new ServiceException(b.getMessage(), b);
		}	
	}	
	
	
	/**
	 * call the remote service
	 * 
	 * @param transaction
	 */
	public void call(Transaction transaction) throws ServiceException,
			TransactionException, ApplicationException {
		// Reads the connection's own transaction before the call, so the attribute set just below
		// can depend on it.
		WebtTransaction wtrans = service.getConnection().getTransaction();
System.out.println("JoltRemoteService.call() start.....");
		if(logger.isLoggable(500))
			logger.debug("[JTWRPP-003] WebtTransaction = " + wtrans);

		if(logger.isLoggable(500))
			logger.debug("[JTWRPP-004] Transaction = " + transaction);

		// When the connection has a transaction but the caller passes none, attribute 8 is
		// switched on for this one tpcall. The finally block switches it off again, so it never
		// carries over to a later call.
		if (wtrans != null && transaction == null) { 
			service.setAttribute(8, true);
		}
		
		try {
			if(logger.isLoggable(500))
				logger.debug("[JTWRPP-001]  tpcall sndbuf of service="+service.getServiceName()+" : " + sndbuf);
			
			// If tpcall throws other than a service failure, rcvbuf keeps the previous reply, so the
			// getters go on reading that older reply.
			rcvbuf = service.tpcall(sndbuf);
			
			if(logger.isLoggable(500))
				logger.debug("[JTWRPP-002]  tpcall result of service="+service.getServiceName()+" : " + rcvbuf);


		} catch (WebtServiceFailException sfe) {
			// The failure reply replaces rcvbuf before the exception is built. getApplicationCode
			// in the constructor argument, and any later getter, therefore read the failure reply.
			rcvbuf = sfe.getReceiveBuffer();
			throw new ApplicationException(getApplicationCode(), this, "service fail returned");
		} catch(WebtTXException txe) {
			throw new TransactionException(14, null, "transaction fail", txe);
		} catch(WebtException e) {
			// Handles any Webt error that the two catches above did not take. Its root cause, if
			// present, is printed to standard error, and its TP error code goes into the
			// ServiceException.
			Throwable t = e.getRootCause ();
			if(t != null)
				t.printStackTrace();  
			throw new ServiceException(e.getTPError(), null, "service error occured", e);
		}finally {
			// Runs after success and after every failure. len is zeroed while sndbuf is kept, so a
			// following addCarray writes a fresh array holding only its own value instead of
			// appending to what was sent. Field writes keep editing the kept buffer.
			service.setAttribute(8, false);
			len = 0; 
		}
	}
}
