package tmax.webt.external;

import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import tmax.webt.util.MessageUtil;

/**
 * WebtMBeanServer 클래스. WEB/T mbean을 등록할 MBeanServer와 ObjectName을 얻어오는 기능을
 * 수행하는 클래스. JEUS 도메인의 MBeanServer가 없을 때, 사용자가 system property 에서
 * "webtadmin.port" 값을 명시했다면 WEB/T 자신의 MBeanServer 를 생성한다.
 */

public class WebtMBeanServer {

	private static MBeanServer mbeanServer;

	/**
	 * MBeanServer를 생성해서 반환한다. 기존의 생성된 서버가 있으면 그 서버를 반환한다.
	 * "webtadmin.port" property가 없으면 null을 반환한다.
	 * 
	 * @return WEBT MBeanServer
	 */
	public static synchronized MBeanServer open() {
		if (mbeanServer == null) {

			String port = System.getProperty("webtadmin.port", null);
			if (port == null) {
				return null;
			}

			mbeanServer = MBeanServerFactory.createMBeanServer();

			HtmlAdaptorServer adaptor = new HtmlAdaptorServer();
			adaptor.setPort(9092);
			String name = "webt:name=webtAdaptor,port=" + port;
			try {
				ObjectName hAdaptorName = new ObjectName(name);
				mbeanServer.registerMBean(adaptor, hAdaptorName);
				adaptor.start();
			} catch (Exception e) {
				throw new WebtExternalResourceException(MessageUtil.getText(null, 8202), e);
			}

		}
		return mbeanServer;
	}

	/**
	 * 현재 구동되고 있는 MBeanServer 중 JEUS 도메인의 MBeanServer가 있으면 그것을 사용하고 그렇지 않으면
	 * WebtMBeanServer를 생성하여 사용한다.
	 * 
	 * @param resourceName
	 *            JMX name
	 * @param type
	 *            JMX type
	 * @return MBeanServer와 ObjectName 정보, MBeanServer가 없으면 null
	 */
	public static synchronized WebtMBeanServerInfo getMBeanServerInfo(
			String resourceName, String type) {
		boolean isJeus = false;
		String objectName = "";
		MBeanServer mbeanServer = null;

		// 1. Find the JEUS domain mbeanserver
		ArrayList mbeanServers = MBeanServerFactory.findMBeanServer(null);
		Iterator i = mbeanServers.iterator();

		while (i.hasNext()) {
			MBeanServer mbs = (MBeanServer) i.next();
			String[] domains = mbs.getDomains();

			for (int k = 0; k < domains.length; k++) {
				if ("JEUS".equals(domains[k])) {
					mbeanServer = mbs;
					isJeus = true;
					break;
				}
			}
		}

		// 2. Find webt mbeanserver
		if (mbeanServer == null) {
			mbeanServer = open();
		}
		if (mbeanServer == null) {
			return null;
		}

		objectName = getObjectName(mbeanServer, resourceName, type, isJeus);

		return new WebtMBeanServerInfo(mbeanServer, objectName);
	}

	/**
	 * ObjectName을 계산해서 반환한다.
	 * 
	 * @param mbeanServer
	 *            MBeanServer
	 * @param resourceName
	 *            JMX name
	 * @param type
	 *            JMX type
	 * @param isJeus
	 *            JEUS 도메인의 MBeanServer 여부
	 * @return String Object name
	 */
	private static String getObjectName(MBeanServer mbeanServer,
			String resourceName, String type, boolean isJeus) {
		String objectName = "";

		if (isJeus) {
			// 1. J2EEServer query
			ObjectName name;
			try {
				name = new ObjectName("JEUS:j2eeType=J2EEServer,*");
			} catch (Exception e) {
				throw new WebtExternalResourceException(MessageUtil.getText(null, 8202),
						null);
			}

			Set results = mbeanServer.queryMBeans(name, null);

			if (results.size() != 1) {
				throw new WebtExternalResourceException(MessageUtil.getText(null, 8203),
						null);
			}

			ObjectInstance objInstance = (ObjectInstance) results.iterator()
					.next();
			ObjectName j2eeServerName = objInstance.getObjectName();
			String containerName = j2eeServerName.getKeyProperty("name");

			objectName += "JEUS:j2eeType=JeusService,J2EEServer="
					+ containerName + ",name=" + resourceName + ",jeusType="
					+ type;
		} else {
			objectName += "WEBT:name=" + resourceName + ",type=" + type;
		}

		return objectName;
	}
}
