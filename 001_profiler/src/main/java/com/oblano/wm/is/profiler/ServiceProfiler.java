package com.oblano.wm.is.profiler;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.oblano.profiler.data.snapshot.ProfilingDataSample;
import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.profiler.tracer.AbstractInvocationProfiler.CallSignature;
import com.oblano.profiler.tracer.AbstractInvocationProfiler.LicenseInfo;
import com.oblano.profiler.tracer.LicenseException;
import com.oblano.profiler.tracer.SnapshotParameters;
import com.oblano.tracy.aspects.IMethodCallData;

import java.io.IOException;
import java.io.InputStream;

/**
 * Service invocation profiler object.
 * 
 */
public class ServiceProfiler {
  /**
   * One shared profiler instance backs every static method, so all callers in this JVM see the
   * same state and counters.
   */
  private static final ServiceInvocationProfilerImpl m_serviceProfilerImpl;

  static {
    // Built once when the class is first loaded; the string is passed unchanged as the product id
    // to the base profiler.
    m_serviceProfilerImpl = new ServiceInvocationProfilerImpl("ISSPROF");
  }

  /**
   * Hidden constructor
   */
  private ServiceProfiler() {
  }

  /**
   * If the profiler is active (instrumenting service invocations) this method
   * returns true.
   * 
   * @return state of the profiler
   */
  public static final boolean isActive() {
    return m_serviceProfilerImpl.isActive();
  }

  /**
   * Check if the profiler's native library has been loaded successfully. If
   * this method returns false the profiler is not usable.
   * 
   * @return true if the native library has been loaded
   */
  public static final boolean isLibraryLoaded() {
    return AbstractInvocationProfiler.isLibraryLoaded();
  }

  /**
   * If the native library could not be loaded correctly this method returns the
   * exception that was thrown.
   * 
   * @return Throwable exception thrown by library load code
   */
  public static final Throwable getLibraryLoadError() {
    return AbstractInvocationProfiler.getLibraryLoadError();
  }

  /**
   * Returns the license information for this instance.
   * 
   * @return a LicenseInfo structure describing basic license information.
   */
  public static LicenseInfo getLicenseInfo() {
    return m_serviceProfilerImpl.getLicenseInfo();
  }

  /**
   * Set the license key for profiler instance activation.
   * 
   * @param key
   *          String containing a valid profiler instance license key
   * @throws LicenseException
   *           thrown if the license key is rejected.
   */
  public static void setLicenseKey(String key) throws LicenseException {
    m_serviceProfilerImpl.setLicenseKey(key);
  }

  /**
   * Set the name (or ID in case of multiple is servers on the same host) of the
   * server.
   * 
   * @param i_serverName
   */
  public static final void setServerName(String i_serverName) {
    m_serviceProfilerImpl.setServerName(i_serverName);
  }

  /**
   * Return the name (or ID in case of multiple is servers on the same host) of
   * the server as currently set.
   * 
   * @return server name
   */
  public static final String getServerName() {
    return m_serviceProfilerImpl.getServerName();
  }

  /**
   * Activate the profiler.
   * <p>
   * The current server name will be set to include the port as well
   * ($is_host:$is_port).
   * 
   * @exception LicenseException
   */
  public static final void activate() throws LicenseException {
    // The server name is set before activation, so it reads host:port, e.g. "myhost:5555". This
    // keeps several servers on one host apart.
    setServerName(ServerAPI.getServerName() + ":" + ServerAPI.getCurrentPort());
    m_serviceProfilerImpl.activate();
  }

  /**
   * Deactivate the profiler.
   */
  public static final void deactivate() {
    m_serviceProfilerImpl.deactivate();
  }

  /**
   * Reset all counters of the profiler instance.
   */
  public static final void resetCounters() {
    m_serviceProfilerImpl.resetCounters();
  }

  /**
   * Take a snapshot of the profiler internal data.
   * 
   * @param i_parameters
   *          parameters controlling the snapshot.
   * @return ProfilingDataSample instance containing the info.
   * @throws LicenseException
   *           thrown if the license check fails.
   */
  public static final ProfilingDataSample takeSnapshot(SnapshotParameters i_parameters) throws LicenseException {
    return m_serviceProfilerImpl.takeSnapshot(i_parameters);
  }

  /**
   * Take an XML snapshot of the profiler internal data and return an InputStream
   * containing the XML data ready for parsing/persisting.
   * <p>
   * Specifying the 'i_doResetCounters' parameter you can determine whether this
   * snapshot is interval or cumulative.
   *
   * @param i_encoding
   *          target encoding of the XML document to be created
   * @param i_doResetCounters
   *          indicates if all counters should be reset after this invocation.
   * @return InputStream containing the generated XML data.
   * @throws LicenseException
   *           thrown if the license check fails.
   * @throws IOException
   */
  public static final InputStream takeXmlSnapshot(String i_encoding, boolean i_doResetCounters) throws IOException,
      LicenseException {
    // Service counters are always included. Passing true makes this an interval snapshot, because
    // counters restart after it; false gives cumulative totals.
    return takeXmlSnapshot(i_encoding, new SnapshotParameters().withServiceCountersIncluded(true)
        .withServiceCountersReset(i_doResetCounters));
  }
  
  /**
   * Take an XML snapshot of the profiler internal data and return an InputStream
   * containing the XML data ready for parsing/persisting.
   * <p>
   * The counters WILL NOT be reset after this invocation, i.e. you will get cumulative results.
   *
   * @param i_encoding
   *          target encoding of the XML document to be created
   * @return InputStream containing the generated XML data.
   * @throws LicenseException
   *           thrown if the license check fails.
   * @throws IOException
   */
  public static final InputStream takeXmlSnapshot(String i_encoding) throws IOException,
      LicenseException {
    // Counters are never reset here, so repeated calls keep adding to the same totals.
    return takeXmlSnapshot(i_encoding, false);
  }
  
  /**
   * Take an XML snapshot of the profiler internal data using the given snapshot parameters.
   */
  public static final InputStream takeXmlSnapshot(String i_encoding, SnapshotParameters i_parameters) throws IOException,
      LicenseException {
    return m_serviceProfilerImpl.takeXmlSnapshot(i_encoding, i_parameters);
  }

  /**
   * Adapts the generic invocation profiler to service calls. The first argument of each
   * intercepted call is taken to be the invoked BaseService.
   */
  private static final class ServiceInvocationProfilerImpl extends AbstractInvocationProfiler {
    protected ServiceInvocationProfilerImpl(String productId) {
      super(productId);
    }

    /**
     * Builds the "package/namespace name" key. A null service gives a null key. A service with no
     * package gives the literal text "null/" followed by its name, because null is joined as text.
     */
    protected final static String serviceKey(NSService i_service) {
      if (null == i_service) {
        return null;
      }
      String pkgName;
      // BaseService knows its package name directly. Any other NSService asks its package.
      if (i_service instanceof BaseService) {
        pkgName = ((BaseService) i_service).getPackageName();
      } else {
        NSPackage pkg = i_service.getPackage();
        pkgName = (null == pkg ? null : pkg.getName());
      }
      return pkgName + "/" + i_service.getNSName();
    }

    /**
     * The caller is whatever service is running on this thread at interception time. For a
     * top-level call it may be null, and serviceKey then yields a null parent key.
     */
    protected CallSignature getCallSignature(IMethodCallData i_callData) {
      Object[] params = i_callData.getArguments();
      // The cast assumes argument 0 is a BaseService. Any other argument type throws
      // ClassCastException.
      BaseService calledService = (BaseService) params[0];
      NSService parentService = Service.getCallingService();
      return new CallSignature(serviceKey(parentService), serviceKey(calledService));
    }

    /**
     * Builds the same "package/name" form as serviceKey for the called service, but without null
     * handling.
     */
    protected String getSignatureKey(IMethodCallData i_callData) {
      Object[] params = i_callData.getArguments();
      BaseService calledService = (BaseService) params[0];
      return calledService.getPackageName() + "/" + calledService.getNSName();
    }
  }
}
