/*
 * Wraps a named Webt connection group and runs service calls on it. call takes a connection from
 * the group, or the one held by a transaction from startTransaction, encodes the DataSet as a
 * field buffer, calls the service and decodes the reply into a Result. A pooled connection goes
 * back to the group after the call; a transaction's connection stays open until commit or
 * rollback. Webt errors become SessionPoolException, ApplicationException or ServiceException.
 */
package tmax.bea.jolt.pool;

import java.util.Enumeration;
import java.util.Vector;

import tmax.bea.jolt.JoltSession;
import tmax.bea.jolt.pool.servlet.ServletResult;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtConnection;
import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.WebtException;
import tmax.webt.WebtFDLKeyTable;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.WebtRemoteService;
import tmax.webt.WebtServiceException;
import tmax.webt.WebtServiceFailException;
import tmax.webt.WebtSystem;
import tmax.webt.io.WebtCarrayBuffer;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtStringBuffer;

public class SessionPool {
	/**
	 * Pool name, used as the group key on every lookup.
	 */
	private String id;
    public SessionPool(String poolName){
    	this.id = poolName;
    }
    
    /**
     * 해당 Pool 에서 Connection 을 할당받아 JoltSession 객체로 반환
     * @return JoltSession
     * @exception SessionPoolException
     */
    public JoltSession getSession() 
    {
        WebtConnection conn = null;
        try
        {
        	conn = getGroup().getConnection();
        }
        catch (WebtException e)
        {
            // The TP error code of the Webt failure becomes the exception's errno.
            throw new SessionPoolException(e.getTPError(), null, e);
        }
        if (conn == null)
        {
            throw new SessionPoolException(13, null,
                "get connection fail");
        }
        // The connection passes to JoltSession and is not closed here.
        return new JoltSession(conn);
    }
    
    /**
     * 서버 프로그램 호출
     * @param svcname 서비스 이름
     * @param inputData 입력 매개변수 값
     * @param tx Transaction
     * @return Result
     * @exception SessionPoolException Connection 실패시
     * @exception ApplicationException 업무에러 발생시
     * @exception ServiceException 그 외 예외
     * @exception TransactionException 트랜잭션 관련 예외
     */
    public Result call(String svcname, DataSet inputData, Transaction tx)
        throws SessionPoolException, ApplicationException, ServiceException,
            TransactionException {
        WebtConnection conn = null;
		try
		{
			// With a transaction, the transaction's connection is reused so the call runs inside
			// it.
			conn = getConnection(tx);
		}
		catch (WebtException e)
		{
			throw new SessionPoolException(e.getTPError(), null, e);
		}
		if (conn == null)
		{
			throw new SessionPoolException(13, null,
					"get connection fail");
		}
        Result result = null;
        try
        {
          WebtRemoteService service = new WebtRemoteService(svcname, conn);
          WebtBuffer sndBuf = this.getBuffer(inputData);
          WebtBuffer rcvBuf = service.tpcall(sndBuf);
          result = convertOut(rcvBuf);
        }
        catch(WebtServiceFailException ex)
        {
        	// On a service failure the reply buffer is still decoded, so the caller can read the
        	// returned data through getResult.
        	throw new ApplicationException(convertOut(ex.getReceiveBuffer()), ex);
        }
        catch(WebtServiceException ex)
        {
        	throw new ServiceException("fail tpcall", ex);
        }
        catch(WebtException ex)
        {
        	// WebtServiceException was caught above, so the application code of this exception
        	// stays 0 and its result is null.
        	throw new ApplicationException(null, ex);
        }
        finally
        {
          // 트랜잭션 밖에서 얻은 Connection 만 반환한다
          if(tx == null)
        	  conn.close();
        }
        return result;
    }

    /**
     * Decodes each field of a field buffer into the result, storing occurrence j at index j; the
     * result starts empty, so setValue appends them in order, e.g. three values of one field land
     * at indexes 0, 1 and 2.
     */
    private Result convertOut(WebtBuffer rcvBuf){
        ServletResult result = new ServletResult();
        
        // String and carray replies give no result.
        if(rcvBuf instanceof WebtStringBuffer){
        	return null;
        }
        else if (rcvBuf instanceof WebtCarrayBuffer){
        	return null;
        }
        
        WebtFieldBuffer buf = (WebtFieldBuffer)rcvBuf;
        WebtFDLKeyTable table = WebtSystem.getDefaultFieldKeyTable();
        Vector v = buf.getFields();
        for(int i=0;i<v.size();i++){
            WebtField field = (WebtField)v.get(i);
            // Field names come from the default FDL key table, matching the keys used when
            // sending.
            String fieldName = table.getKeyName(field.getFieldKey());
            int fieldType = field.getFieldType();
            Object[] value = field.getAll();
            for(int j=0;j<value.length;j++){
	            // The field type code picks the element accessor; codes not listed fall back to
	            // stringValue.
	            if(fieldType == 7){
					result.setValue(fieldName,j,((WebtFieldElement)value[j]).stringValue());
	            }
	            else if(fieldType == 1){
					result.setValue(fieldName,j,new Byte(((WebtFieldElement)value[j]).byteValue()));
	            }
	            else if(fieldType == 2){
					result.setValue(fieldName,j,new Short(((WebtFieldElement)value[j]).shortValue()));
	            }
	            else if(fieldType == 3){
					result.setValue(fieldName,j,new Integer(((WebtFieldElement)value[j]).intValue()));
	            }
	            else if(fieldType == 4){
					result.setValue(fieldName,j,new Long(((WebtFieldElement)value[j]).longValue()));
	            }
	            else if(fieldType == 5){
					result.setValue(fieldName,j,new Float(((WebtFieldElement)value[j]).floatValue()));
	            }
	            else if(fieldType == 6){
					result.setValue(fieldName,j,new Double(((WebtFieldElement)value[j]).doubleValue()));
	            }
	            else if(fieldType == 8){
					result.setValue(fieldName,j,((WebtFieldElement)value[j]).bytesValue());
	            }
	            else{
					result.setValue(fieldName,j,((WebtFieldElement)value[j]).stringValue());
	            }
            }
        }
        return result;
    }
    
    /**
     * Turns each DataSet key into a field of that name and adds every value of its vector in
     * order; key order follows the Hashtable enumeration.
     */
    private WebtBuffer getBuffer(DataSet input){
    	WebtBuffer result = new WebtFieldBuffer();
        Enumeration keys = input.keys();
        while(keys.hasMoreElements()){
            String key = (String) keys.nextElement();
            Vector values = (Vector)input.get(key);
            if(values == null) continue;

            WebtField field = result.createField(key);
            for(int i=0;i<values.size();i++){
                // byte arrays use the byte[] add so they are not handled as plain objects.
                if(values.get(i) instanceof byte[])
                   field.add((byte[])values.get(i));
                else
                   field.add(values.get(i));
            }
        }
    	return result;
    }
    public String getPoolName(){
        return getGroup().getName();
    }
    /**
     * Transaction 시작
     * @param timeout 트랜잭션 timeout
     * @return Transaction; Connection 을 얻지 못하면 <code>null</code>
     * @exception SessionPoolException
     * @exception TransactionException Transaction 관련 예외.
     */
    public Transaction startTransaction(int timeout)
            throws SessionPoolException, TransactionException {

        // Unlike getSession, a WebtException from the group is not wrapped here, and a null
        // connection gives a null transaction.
        WebtConnection conn = getGroup().getConnection();

        if (conn == null)
            return null;
        return new JoltTransaction(conn, timeout);
    }
    private WebtConnection getConnection(Transaction tx){
		WebtConnection con = null;
		if(tx == null)
        {
			con = getGroup().getConnection();
        }
        else
        {
        	// The cast requires a transaction made by startTransaction; any other Transaction
        	// subclass throws ClassCastException.
        	con = ((JoltTransaction)tx).getConnection();
        }
		return con;
    }
    public int getMaxConnections(){
    	return getGroup().getConnectionPoolInfo().getMaxCapacity();
    }
    
    private WebtConnectionGroup getGroup(){
    	// The group is looked up by name on every call rather than cached.
    	return WebtConnectionPool.getGroup(this.id);
    }
    
    /**
     * 현재 ConnectionPool 크기 반환
     */
    public int getCurrentConnectionCnt(){
		return getGroup().getConnectionPoolInfo().getCurrentPoolSize();
    }
}
