package com.ericsson.pps.diameter.rfcapi.util.measuring;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * Something that shows its figures as an MBean of the platform MBean server. The prefix is a JMX
 * key list, such as "type=SCTPServerSockets,1234=SCTPServerSocket-1234".
 */
public interface Measurable {
  String DOMAIN = "com.ericsson.pps.diameter";

  /** Registers under the prefix plus this object's own key, if any, and returns that name. */
  String setupMeasurment(String prefix);

  void teardownMeasurment();

  /**
   * Registers read-only attributes under DOMAIN:keys, first removing the old registration (which
   * may be null), and returns the new name.
   */
  static ObjectName register(ObjectName old, String keys, Map<String, Callable<?>> attributes) {
    unregister(old);
    MBeanAttributeInfo[] infos = attributes.keySet().stream()
        .map(name -> new MBeanAttributeInfo(name, Object.class.getName(), name, true, false, false))
        .toArray(MBeanAttributeInfo[]::new);
    DynamicMBean bean = new DynamicMBean() {
      public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException {
        Callable<?> attribute = attributes.get(name);
        if (attribute == null)
          throw new AttributeNotFoundException(name);
        try {
          return attribute.call();
        } catch (Exception e) {
          throw new MBeanException(e, name);
        }
      }

      public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String name : names) {
          try {
            list.add(new Attribute(name, getAttribute(name)));
          } catch (JMException e) {
            // left out, as JMX expects of an attribute that cannot be read
          }
        }
        return list;
      }

      public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName() + " is read-only");
      }

      public AttributeList setAttributes(AttributeList list) {
        return new AttributeList();
      }

      public Object invoke(String action, Object[] params, String[] signature) throws MBeanException {
        throw new MBeanException(new UnsupportedOperationException(action));
      }

      public MBeanInfo getMBeanInfo() {
        return new MBeanInfo(Measurable.class.getName(), keys, infos, null, null, null);
      }
    };
    try {
      ObjectName name = new ObjectName(DOMAIN + ":" + keys);
      ManagementFactory.getPlatformMBeanServer().registerMBean(bean, name);
      return name;
    } catch (JMException e) {
      throw new IllegalArgumentException("Cannot register " + keys, e);
    }
  }

  static void unregister(ObjectName name) {
    try {
      if (name != null)
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
    } catch (JMException e) {
      // already gone
    }
  }
}
