/*
 * Rebuilds a WebtXADataSource from the JNDI Reference that WebtXADataSource.getReference produces.
 * Every value is fetched by position, so the indices here must match the order used there: 0 is
 * the group name, 1 and 2 the main host and port, 3 and 4 the backup, 5 to 8 the credentials, 9 to
 * 11 plus 16 and 20 the timeouts, 12 to 14 plus 21 the event settings, 15 XA, 17 the header type,
 * 18 encryption and 19 check. The parsed values then go through the same setters a caller would
 * use.
 */
package tmax.webt.jeus;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public final class WebtXADataSourceFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {
		Reference			ref;
		WebtXADataSource	source;

		String				exportName;
		String				hostname;
		int					port;

		String				backupAddr;
		int					backupPort;
		int					type;
		boolean				check;
		boolean				encryption;

		String				userName;
		String				userPass;
		String				domName;
		String				domPass;
		boolean				supportXA;

		boolean				enableEvent;
		boolean				singleThread;
		int					eventFlag;
		String				handlerName;

		int					tptimeout;
		int					txtimeout;
		int					txblocktimeout;
		int					connecttimeout;
		int					checkAliveTimeout;

		// The cast throws ClassCastException if obj is not a Reference; the reference's class name
		// is not checked.
		ref = (Reference) obj;

		exportName = (String) ref.get(0).getContent();
		hostname = (String) ref.get(1).getContent();
		// parseInt throws NumberFormatException for null or non-numeric text, and the method's
		// throws clause passes it on to the caller.
		port = Integer.parseInt((String) ref.get(2).getContent());

		backupAddr = (String) ref.get(3).getContent();
		backupPort = Integer.parseInt((String) ref.get(4).getContent());
		type = Integer.parseInt((String) ref.get(17).getContent());
		// Boolean.valueOf gives true only for "true", ignoring case; anything else, including
		// null, gives false.
		check = Boolean.valueOf((String) ref.get(19).getContent()).booleanValue();

		encryption = Boolean.valueOf((String) ref.get(18).getContent()).booleanValue();

		userName = (String) ref.get(5).getContent();
		userPass = (String) ref.get(6).getContent();
		domName = (String) ref.get(7).getContent();
		domPass = (String) ref.get(8).getContent();
		supportXA = Boolean.valueOf((String) ref.get(15).getContent()).booleanValue();

		enableEvent = Boolean.valueOf((String) ref.get(12).getContent()).booleanValue();
		singleThread = Boolean.valueOf((String) ref.get(21).getContent()).booleanValue();
		eventFlag = Integer.parseInt((String) ref.get(13).getContent());
		handlerName = (String) ref.get(14).getContent();

		tptimeout = Integer.parseInt((String) ref.get(9).getContent());
		txtimeout = Integer.parseInt((String) ref.get(10).getContent());
		txblocktimeout = Integer.parseInt((String) ref.get(11).getContent());
		connecttimeout = Integer.parseInt((String) ref.get(16).getContent());
		checkAliveTimeout = Integer.parseInt((String) ref.get(20).getContent());

		source = new WebtXADataSource(exportName, hostname, port, backupAddr, backupPort);
		// The connect timeout comes first in this call, although it sits at position 16 in the
		// reference.
		source.setTimeoutInformation(connecttimeout, tptimeout, txtimeout, txblocktimeout, checkAliveTimeout);
		source.setSecurityInformation(encryption, userName, userPass, domName, domPass);
		source.setEventInformation(enableEvent, eventFlag, handlerName);
		source.setSingleThread(singleThread);
		source.setCheckConnection(check);
		source.setSupportXA(supportXA);
		// The int overload is used because the reference stores the header index, not its name.
		source.setHeaderType(type);

		return source;
	}
}
