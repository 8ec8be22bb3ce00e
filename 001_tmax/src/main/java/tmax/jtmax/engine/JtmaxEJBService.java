/*
 * Runs a buffer-based service request as a reflective call on an EJB method and turns the return
 * value into a reply buffer. initialize resolves the bean and method once: it looks up the
 * descriptor's export name through JNDI, calls create() when the lookup returns an EJBHome, and
 * resolves the method from the descriptor's argument classes. service calls initialize first, then
 * builds the argument array with getArgument and invokes the method. When the bean reference has
 * gone stale, it looks the bean up again and retries once. The result either becomes the reply
 * directly, with header fields copied from the request, or is wrapped by putResult into a
 * single-field buffer. The fields target, method and initialized are shared between threads and
 * guarded by this object's monitor.
 */
package tmax.jtmax.engine;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;

import jeus.ejb.client.EJBLoaderFinder;

import tmax.common.BufferAccess;
import tmax.common.util.logging.Journal;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtmax.FieldKeys;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.WebtFieldSet;
import tmax.webt.WebtSystem;
import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtProperties;

public class JtmaxEJBService implements JtmaxServiceHandle {

  /**
   * Read-only source of the export name, method name, argument classes, key map and input-mode
   * flags used throughout.
   */
  private EJBServiceDescriptor serviceDesc;
  /**
   * Set only by initialize; service reads it under the monitor together with method so both come
   * from the same lookup.
   */
  private Object target;
  private Method method;
  /**
   * Parameter classes passed to getMethod; they are also logged when no matching method is found.
   */
  private Class[] types;
  /**
   * While true, initialize returns at once; service clears it to force a new lookup on the next
   * call.
   */
  private boolean initialized;
  private Journal logger;
  /**
   * Context loader of the thread that built this service; initialize installs it before switching
   * to the bean's loader.
   */
  private ClassLoader initClassLoader;

	/**
	 * Only captures the logger and loader; the bean lookup waits until the first initialize or
	 * service call.
	 */
	public JtmaxEJBService(EJBServiceDescriptor serviceDesc) {
		this.serviceDesc = serviceDesc;
    logger = WebtLogger.getLogger(serviceDesc.getContextName());
    initClassLoader = Thread.currentThread().getContextClassLoader();
	}


  /**
   * Synchronized, so concurrent first calls perform a single lookup. On any failure initialized
   * stays false, and the next call tries again. Every failure reaches the caller as a
   * WebtException with code 24.
   */
  @Override
  public synchronized void initialize() throws WebtException {
    if ( initialized) return;

    logger.debug("[EJBServlet/init] " + serviceDesc.getServiceName() + " init");
    logger.debug("[EJBServlet/init/exportName] "
                 + serviceDesc.getEJBExportName() + " init");

    // The caller's loader is saved here and put back in finally; the lookup below starts from
    // initClassLoader.
    ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(initClassLoader);

		try {
      EJBHome ejbHome = null;
      Object object = null;
      Class ejbClass = null;

      /* Get EJB class */

      Thread.currentThread().setContextClassLoader(
          EJBLoaderFinder.getLoader(serviceDesc.getEJBExportName()));

			// Created after the context loader has been switched to the one EJBLoaderFinder
			// returns for the export name, so the lookup runs under that loader.
			InitialContext ctx = new InitialContext();
      logger.debug("[Context info] " + ctx.getEnvironment());
      object = ctx.lookup(serviceDesc.getEJBExportName());
      if (object == null) throw new WebtException(24,
                                                  "Cannot find exported EJB : "
                                                  + serviceDesc.getEJBExportName());

      // A home object yields a bean instance through its no-argument create(); any other object
      // found under the name is invoked directly.
      if (object instanceof EJBHome) {
        ejbHome = (EJBHome) object;
        target = getEJBInstance(ejbHome);
        ejbClass = target.getClass();
      } else {
        ejbClass = object.getClass();
        target = object;
      }


      /* Get Method */
      types = serviceDesc.getArgumentClasses();
      // Needs a public method whose parameter types exactly match the descriptor's classes; a
      // mismatch raises NoSuchMethodException. If this fails, target has already been replaced but
      // initialized stays false.
      method = ejbClass.getMethod(serviceDesc.getMethodName(), types);

      // Set only after both target and method are assigned, so the early return never exposes a
      // half-resolved pair.
      initialized = true;

    } catch (NoSuchMethodException nme) {

      if (logger.isLoggable(700)) {
        logger.log("[EJBServlet/service] " + serviceDesc.getMethodName() + " : "
                   + serviceDesc.getInputArgs());
      }
      if (types != null) {
        for (int i = 0; i < types.length; i++) {
          logger.debug("[EJBServlet/service] arg " + i + " : " + types[i].getName()); }
      }

      throw new WebtException(24,
                               "Cannot find matching EJB method", nme);

    } catch (WebtException e) {
      // Rethrown unchanged so the generic handler below does not wrap it a second time.
      throw e;

		} catch (Exception e) {
			// Naming, class-loading and reflection failures are wrapped with their toString() as
			// the message.
			throw new WebtException(24,
                               e.toString(), e);
		} finally {
      Thread.currentThread().setContextClassLoader(callerLoader);
		}

    logger.debug("[EJBServlet/init] initialized");

	}


  /**
   * No resources are held, so there is nothing to release.
   */
  @Override
  public void destroy() { }


	/**
	 * getArgument runs outside the try, so its WebtExceptions reach the caller unwrapped instead
	 * of being reported as invoke failures.
	 */
	@Override
	public BufferAccess service(BufferAccess input)
      throws WebtException {

    initialize();

    logger.debug("[EJBServlet/service] service : " + serviceDesc.getServiceName());

    BufferAccess request = input;
    Object[] args = getArgument(request);

		try {

      Object result;
      Method m;
      Object tg;
      // Method and target are read as a pair under the lock, but the invoke itself runs outside
      // it, so calls can proceed concurrently.
      synchronized (this) {
        m = method;
        tg = target;
      }

      try {
        logger.dev("method > " + m);
        // A bean exception arrives wrapped in InvocationTargetException. Arguments that do not fit
        // the parameter types raise IllegalArgumentException.
        result = m.invoke(tg, args);
      } catch(InvocationTargetException ite) {
        // This is the exception thrown by the bean method itself.
        Throwable t = ite.getTargetException();
        // retry once after reinitializing when the EJB reference has gone stale
        if ((t instanceof RemoteException && (t instanceof NoSuchObjectException
             || (t.getMessage() != null && t.getMessage().indexOf("suspended") > 0)))
             || t instanceof UnexpectedException) {
          logger.info("fail to invoke " + serviceDesc.getEJBExportName() + "."
                      + serviceDesc.getMethodName(), t);
          logger.info("trying to reinitialize EJB service "
                         + serviceDesc.getEJBExportName());
          // Clearing the flag makes initialize() repeat the lookup instead of returning early,
          // unless another thread has already replaced the stale target. A
          // second failure is not retried and reaches the outer handlers.
          synchronized (this) {
            if (target == tg) {
              initialized = false;
            }
            // Reentrant: the caller already holds the monitor that the synchronized initialize
            // needs.
            initialize();
            m = method;
            tg = target;
          }
          // The retry runs outside the lock with the freshly resolved pair; a failure here is
          // caught by the outer handlers.
          result = m.invoke(tg, args);
        } else throw ite;
      }

      // For WebtBuffer requests, a buffer result becomes the reply after the request's sequence
      // number, service name and XID parts are copied into its header and its flags are cleared.
      if (request instanceof WebtBuffer) {
        WebtHeader webtHeader = ((WebtBuffer) request).getHeader();
        if (result instanceof WebtBuffer) {
          logger.debug("[EJBServlet/putResult] return type is WebtBuffer");
          // The result must be a WebtBufferImpl; any other type fails the cast and is reported
          // through the Throwable handler with code 10.
          WebtBufferImpl resBuffer = (WebtBufferImpl) result;
          WebtHeader resHeader = resBuffer.getHeader();
          resHeader.setSequenceNumber(webtHeader.getSequenceNumber());
          resHeader.setSvciName(webtHeader.getSvciName());
          resHeader.setSvciFlags(0);
          resHeader.setXidNclhno(webtHeader.getXidNclhno());
          resHeader.setXidSeqno(webtHeader.getXidSeqno());
          resHeader.setXidBqualno(webtHeader.getXidBqualno());
          return resBuffer;
        } else if (result instanceof WebtFieldSet) {
          logger.debug("[EJBServlet/putResult] return type is WebtFieldSet");
          WebtBufferImpl resBuffer
              = (WebtFieldBuffer) ((WebtFieldSet) result).getFieldBuffer();
          WebtHeader resHeader = resBuffer.getHeader();
          resHeader.setSequenceNumber(webtHeader.getSequenceNumber());
          resHeader.setSvciName(webtHeader.getSvciName());
          resHeader.setSvciFlags(0);
          resHeader.setXidNclhno(webtHeader.getXidNclhno());
          resHeader.setXidSeqno(webtHeader.getXidSeqno());
          resHeader.setXidBqualno(webtHeader.getXidBqualno());
          return resBuffer;
        } else {
          // Any other result, including null, is converted by putResult, which reuses the request
          // header.
          return putResult(webtHeader, result);
        }
      } else {
        // Every non-WebtBuffer request is treated as a TuxBuffer, and the result must be a
        // TuxBuffer as well. An IllegalStateException from setting the service name is ignored,
        // and the reply is still returned.
        TuxHeader tuxHeader = ((TuxBuffer) request).getHeader();
        TuxBuffer resBuffer = (TuxBuffer) result;
        TuxHeader resHeader = resBuffer.getHeader();
        resHeader.setMessageType(2);
        resHeader.setDiagCode(0);
        resHeader.setDomain(tuxHeader.getDomain());
        resHeader.setMetaType(1);
        try {
          resHeader.setSvciName(tuxHeader.getServiceName());
        } catch (IllegalStateException ise) { }

        return (BufferAccess) result;
      }

      } catch (InvocationTargetException ite) {
      // Bean exceptions that were not retried, or that failed again on retry, are reported with
      // code 10 and the bean's exception as the cause.
      throw new WebtException(10, "fail to invoke "
          + serviceDesc.getEJBExportName() + "." + serviceDesc.getMethodName(),
          ite.getTargetException());
    } catch (IllegalArgumentException iae) {
      // Logs each argument for comparison with the method signature, then clears initialized so
      // the next call resolves the method again.
      for (int i = 0; i < args.length; i++) {
        logger.debug("[EJBServlet/service] arg " + i + " : " + args[i]);
      }
      initialized = false;
      throw new WebtException(6,
                              "fail to invoke "
                              + serviceDesc.getEJBExportName() + "."
                              + serviceDesc.getMethodName(), iae);
    } catch (Throwable t) {
      logger.debug("ejb service fail ", t);
      // Any remaining failure is reported with code 10; an UnexpectedException also forces a fresh
      // lookup on the next call.
      if (t instanceof UnexpectedException) {
        initialized = false;
      }
      throw new WebtException(10, "fail to invoke "
          + serviceDesc.getEJBExportName() + "." + serviceDesc.getMethodName(), t);
    }
	}


	/**
	 * Calls the home's public no-argument create() by reflection and casts the result to
	 * EJBObject. Any failure there, including a failed cast, is wrapped with code 24.
	 */
	private EJBObject getEJBInstance(EJBHome ejbHome) throws WebtException {
    logger.debug("[EJBServlet/getEJBInstance]");

    try {

      Class ejbClass = ejbHome.getClass();
      // The empty arrays select the no-argument overload of create.
      Class[] types = new Class[0];
      Method createMethod = ejbClass.getMethod("create", types);

      if (createMethod == null) throw new WebtException(24,
                                                        "fail to get EJBInstacne");

      Object[] arguments = new Object[0];
      return (EJBObject) createMethod.invoke(ejbHome, arguments);

    } catch (WebtException tse) {
      throw tse;
    } catch (Throwable t) {
      throw new WebtException(24,
                              "fail to get EJBInstance", t);
    }

  }


  /**
   * Builds a field buffer on the request's header, which is modified in place, and stores the
   * value in one field named for its type. For example, Integer 42 becomes field EJB_RESULT_INT
   * holding 42, null becomes an empty buffer, and an unsupported type such as Boolean fails with
   * code 10.
   */
  private WebtBufferImpl putResult(WebtHeader header, Object result)
      throws WebtException {

    logger.debug("[EJBServlet/putResult]" + WebtProperties.FDL_FILE);
    // The field table is loaded at most once per process. If the system property is absent or the
    // load fails, it is checked again on every call.
    if (WebtProperties.FDL_FILE == null) {
      // WebtProperties.FDL_FILE is static, so a table loaded here serves every service in the
      // process.
      WebtProperties.FDL_FILE = System.getProperty("tmax.webt.fdlfile");
      logger.debug("[EJBServlet/putResult]" + WebtProperties.FDL_FILE);
      if (WebtProperties.FDL_FILE != null) {
        try {
          WebtSystem.createDefaultFieldKeyTable(WebtProperties.FDL_FILE);
        } catch (IOException e) {
          logger.info("fail to load field definition file " + WebtProperties.FDL_FILE, e);
          WebtProperties.FDL_FILE = null;
        }
      }
    }

    // The buffer type is set on the header before the field buffer is constructed from it.
    header.setBufferType(2);
    WebtBufferImpl resBuffer = new WebtFieldBuffer(header);
    header.setSvciFlags(0);
    WebtField field;

    if (result == null) {
      // With both lengths zeroed, the null reply carries no body.
      resBuffer.getHeader().setOriginLen(0);
      resBuffer.getHeader().setAlignedSize(0);
      logger.debug("[EJBServlet/putResult] return null");
      return resBuffer;
    }
    if (result instanceof String) {
      field = resBuffer.createField("EJB_RESULT_STRING");
      field.add((String) result);
    } else if (result instanceof Byte) {
      field = resBuffer.createField("EJB_RESULT_BYTE");
      field.add(((Byte) result).byteValue());
    } else if (result instanceof Character) {
      field = resBuffer.createField("EJB_RESULT_BYTE");
      field.add((byte) ((Character) result).charValue());
    } else if (result instanceof Short) {
      field = resBuffer.createField("EJB_RESULT_SHORT");
      field.add(((Short) result).shortValue());
    } else if (result instanceof Integer) {
      field = resBuffer.createField("EJB_RESULT_INT");
      field.add(((Integer) result).intValue());
    } else if (result instanceof Long) {
      field = resBuffer.createField("EJB_RESULT_LONG");
      field.add(((Long) result).longValue());
    } else if (result instanceof Float) {
      field = resBuffer.createField("EJB_RESULT_FLOAT");
      field.add(((Float) result).floatValue());
    } else if (result instanceof Double) {
      field = resBuffer.createField("EJB_RESULT_DOUBLE");
      field.add(((Double) result).doubleValue());
    } else if (result instanceof byte[]){
      field = resBuffer.createField("EJB_RESULT_CARRAY");
      field.add((byte[])result);
    } else {
      logger.debug("[EJBServlet/putResult] invalid return type : " + result);
      throw new WebtException(10,
                               "unsupported ejb return type : " + result);
    }

    return resBuffer;
  }


	/**
	 * Build a argument set from the request buffer.
	 *
	 * @param	request		request buffer
	 * @return	Object[]	argument set
	 */
	private Object[] getArgument(BufferAccess request) throws WebtException {
    Object[] argArray;

    // A non-field buffer can pass its whole body as a single String or byte[] argument; String
    // takes precedence when both flags are set. Otherwise the code falls through to the key-map
    // path.
    int bufType = request.getBufferType();
    logger.debug("[EJBServlet/getArgument] bufType : " + bufType);
    if (bufType != 2) {
      if (serviceDesc.isUseString()) {
        logger.debug("[EJBServlet/getArgument] arg type : String");
        argArray = new Object[1];
        argArray[0] = request.getString();
        return argArray;
      } else if (serviceDesc.isUseBytes()){
        logger.debug("[EJBServlet/getArgument] arg type : Bytes");
        argArray = new Object[1];
        argArray[0] = request.getBytes();
        return argArray;
      }
    }

    // Each key-map entry is a type index that picks both the field name in FieldKeys.KEY_MAP and
    // the Java conversion. For example, {2, 6} yields an Integer from the int field followed by a
    // String from the string field.
    Integer[] keyMap = serviceDesc.getKeyMap();
    int argLen = keyMap.length;
		// In buffer mode the request object itself is the only argument, and the key map is
		// ignored.
		if (serviceDesc.isUseWebtBuffer() || serviceDesc.isUseTuxBuffer()) {
      logger.debug("[EJBServlet/getArgument] input arg is WebtBuffer or TuxBuffer");
      argArray = new Object[1];
			argArray[0] = request;

    } else {
      argArray = new Object[argLen];
      WebtField field;
      WebtFieldElement element;
      int type;
      try {

        for (int i = 0; i < argLen; i++) {
          type = keyMap[i].intValue();
          logger.debug("[EJBServlet/getArgument] arg type : "
                       + type + " -> " + FieldKeys.KEY_MAP[type]);
          field = request.getField(FieldKeys.KEY_MAP[type]);
          if (field == null) {
            // A missing field yields null. For a primitive parameter, Method.invoke then rejects
            // it with IllegalArgumentException, which service reports with code 6.
            argArray[i] = null;
          } else {
            element = field.get();
            switch(type) {
            case 0:
              argArray[i] = new Character((char) element.byteValue());
              break;
            case 1:
              argArray[i] = new Short(element.shortValue());
              break;
            case 2:
              argArray[i] = new Integer(element.intValue());
              break;
            case 3:
              argArray[i] = new Long(element.longValue());
              break;
            case 4:
              argArray[i] = new Float(element.floatValue());
              break;
            case 5:
              argArray[i] = new Double(element.doubleValue());
              break;
            case 6:
              argArray[i] = element.stringValue();
              break;
            case 7:
              argArray[i] = element.bytesValue();
              break;
            default:
              // A type index that is within KEY_MAP but has no conversion case above is rejected
              // with code 10.
              throw new WebtException(10,
                                      "unknown field type : " + type);
            }
          }
        }

      } catch (WebtBufferException be) {
        be.printStackTrace();
        // Only the message of the buffer error is kept in the new exception.
        throw new WebtException(be.getMessage());
      }
    }
    return argArray;
  }


  @Override
  public String configuration() {
    // Delegates to the descriptor, so the text reflects its settings rather than the current
    // lookup state.
    return serviceDesc.configuration();
  }


  public String getEjbName() {
    return serviceDesc.getEJBExportName();
  }

}
