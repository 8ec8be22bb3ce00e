/*
 * Serves JNDI lookups by turning a Reference into a WebtConnectionGroup, cached in
 * WebtConnectionPool under the name held in address 14. Within the lock on
 * WebtConnectionPool.class, an existing group is returned as is. Otherwise a WebtPoolReference
 * builds the group, and depending on addresses 13 and 24 a WebtAdmin bean is set up and registered
 * before the group is stored.
 */
package tmax.webt.external;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import tmax.webt.WebtConnectionGroup;
import tmax.webt.WebtConnectionPool;
import tmax.webt.io.WebtLogger;

/**
 * WEB/T datasource팩토리 클래스. JNDI lookup시 Reference 객체로부터 WebtConnectionGroup 객체를
 * 생성하며, 같은 이름으로 이미 생성된 WebtConnectionGroup이 있으면 그 객체를 반환한다.
 * 설정에 따라 WebtAdmin mbean을 JEUS MBeanServer에 등록한다.
 */

public class WebtDataSourceFactory implements ObjectFactory {

    public WebtDataSourceFactory() {
    }

    public Object getObjectInstance(Object obj, Name name,
            Context nameCtx, Hashtable environment) throws Exception {

        WebtConnectionGroupFactory factory;
        Reference ref = (Reference) obj;
        // Reference.get(int) throws ArrayIndexOutOfBoundsException if the reference has too few
        // addresses.
        String exportName = (String) ref.get(14).getContent();

        WebtConnectionGroup group;

        // Holding the lock makes the lookup, creation and store a single step across calls here,
        // so two lookups of one name do not both build a group.
        synchronized (WebtConnectionPool.class) {

            /**
             * 같은 JVM 안에 이미 생성된 WebtConnectionGroup이 있으면 새로 만들지 않고 재사용한다.
             */
            group = WebtConnectionPool.getGroup(exportName);
            if (group != null) {
                return group;
            }

            factory = new WebtPoolReference(ref, environment);
            group = factory.setupConnectionGroup();
            WebtLogger.getLogger(exportName);

            // The bean is skipped when address 13 is "true" (case-insensitive) or address 24 is
            // anything but "true"; null parses as false in both.
            if (Boolean.valueOf((String) ref.get(13).getContent())
                    || Boolean.parseBoolean((String) ref.get(24).getContent()) == false) {
                WebtConnectionPool.putConnectionGroup(exportName, group);
                return group;
            }

            WebtAdmin webtadmin = new WebtAdmin();
            webtadmin.setAutoClose(Boolean.parseBoolean((String) ref.get(21).getContent()));
            webtadmin.setCheckAlive(Boolean.parseBoolean((String) ref.get(7).getContent()));
            webtadmin.setFailBack(Boolean.parseBoolean((String) ref.get(8).getContent()));
            webtadmin.setFdlFile((String) ref.get(22).getContent());
            // Integer.parseInt throws NumberFormatException on a non-numeric value, so no group is
            // stored.
            webtadmin.setInterval(Integer.parseInt((String) ref.get(6).getContent()));

			WebtMBeanServerRegister.registerMBean(webtadmin, "webtconnadmin",
					WebtAdminMBean.TYPE);
			// The group is stored only after registration succeeds, so a registration exception
			// leaves the pool without it.
			WebtConnectionPool.putConnectionGroup(exportName, group);
        }
        return group;
    }
}
