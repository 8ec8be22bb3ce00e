/*
 * Parses META-INF/ra.xml and, for the resource adapter, the connection definition and the
 * activation spec, creates the named class and applies its properties. It checks each instance
 * against the expected connector interface, and the other named classes only have to load.
 */
package com.renmeno.connector.spi;

import static org.junit.Assert.assertTrue;

import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** META-INF/ra.xml read as a connector container reads it: each class made and configured. */
public class RaXmlTest {
  private static String text(Element e, String tag) {
    NodeList l = e.getElementsByTagName(tag);
    // getElementsByTagName searches all descendants, so this returns the trimmed text of the first
    // match at any depth, or null when there is none.
    return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
  }

  /** Creates the class named in the element and sets each config-property it holds directly. */
  private static Object configure(Element owner, String classTag) throws Exception {
    // The named class needs an accessible no-argument constructor.
    Object bean = Class.forName(text(owner, classTag)).getDeclaredConstructor().newInstance();
    NodeList props = owner.getElementsByTagName("config-property");
    for (int i = 0; i < props.getLength(); i++) {
      Element p = (Element) props.item(i);
      // Properties inside nested elements are skipped, so each bean gets only its own.
      if (p.getParentNode() != owner) continue;
      Class<?> type = Class.forName(text(p, "config-property-type"));
      Object value = text(p, "config-property-value");
      // A non-String value goes through the type's static valueOf. For example, java.lang.Integer
      // with "5" becomes Integer 5. A missing value stays null.
      if (value != null && type != String.class) value = type.getMethod("valueOf", String.class).invoke(null, value);
      // The setter must take exactly the declared class. A java.lang.Integer property needs
      // setX(Integer), because a setX(int) would not match.
      bean.getClass().getMethod("set" + text(p, "config-property-name"), type).invoke(bean, value);
    }
    return bean;
  }

  @Test
  public void descriptorNamesWorkingClassesAndProperties() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    Document doc = f.newDocumentBuilder().parse(getClass().getResourceAsStream("/META-INF/ra.xml"));
    // Only the first element of each kind is checked.
    Element ra = (Element) doc.getElementsByTagName("resourceadapter").item(0);
    assertTrue(configure(ra, "resourceadapter-class") instanceof ResourceAdapter);
    Element cd = (Element) doc.getElementsByTagName("connection-definition").item(0);
    assertTrue(configure(cd, "managedconnectionfactory-class") instanceof ManagedConnectionFactory);
    // These implementation classes are only loaded, not created.
    Class.forName(text(cd, "connectionfactory-impl-class"));
    Class.forName(text(cd, "connection-impl-class"));
    Element as = (Element) doc.getElementsByTagName("activationspec").item(0);
    ActivationSpec spec = (ActivationSpec) configure(as, "activationspec-class");
    // This uses the first config-property-name under the activation spec, whose setter must take a
    // String.
    spec.getClass().getMethod("set" + text(as, "config-property-name"), String.class).invoke(spec, "TOUPPER");
    assertTrue(spec instanceof TmaxActivationSpec);
    // The listener type is searched from the document root.
    Class.forName(text(doc.getDocumentElement(), "messagelistener-type"));
  }
}
