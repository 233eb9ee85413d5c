package com.oblano.profiler.tracer;

import com.oblano.profiler.data.snapshot.ProfilingDataSample;
import com.oblano.profiler.data.snapshot.ProfilingDataSample.Counter;
import com.oblano.profiler.data.snapshot.ProfilingDataSample.Frame;
import com.oblano.profiler.data.snapshot.ProfilingDataSample.RunningThread;
import com.oblano.tracy.aspects.IMethodCallData;
import com.oblano.tracy.aspects.ServiceInvocationAspect;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Records the invocations handed over by the tracing aspect while active: one counter tree per root
 * call signature, with the open calls of each thread on its own stack. Activation and snapshots are
 * licensed: no license key can be verified here, so every key is refused and they stay refused.
 */
public abstract class AbstractInvocationProfiler {
  private static final String K_NO_VALID_LICENSE = "No valid license key is set.";
  private static final ThreadMXBean s_threadMXBean = ManagementFactory.getThreadMXBean();
  /**
   * This must stay below s_threadMXBean, since static fields initialise in order and
   * loadThreadCpuClock reads it.
   */
  private static final Throwable s_libraryLoadError = loadThreadCpuClock();

  private final String m_productId;
  /**
   * Volatile, so methodEntry can test it without taking the lock.
   */
  private volatile boolean m_isActive = false;
  private String m_serverName = null;
  private long m_sampleBeginTime = System.currentTimeMillis();
  private long m_sampleSequence = 0;
  /**
   * Roots are kept per signature in the order they were first seen.
   */
  private final Map<CallSignature, Counter> m_rootCounters = new LinkedHashMap<CallSignature, Counter>();
  /**
   * A thread has an entry only while it has open calls; exit removes the entry once the stack is
   * empty.
   */
  private final Map<Thread, Deque<OpenCall>> m_threadStacks = new LinkedHashMap<Thread, Deque<OpenCall>>();
  private final Set<String> m_accountableNodes = new HashSet<String>();
  private long m_accountableNodeTopCount = 0;

  protected AbstractInvocationProfiler(String productId) {
    m_productId = productId;
    // Calls reach this instance from here on; while it is inactive, methodEntry ignores them.
    ServiceInvocationAspect.attach(this);
  }

  /** The caller's and the called signature key of an intercepted call. */
  protected abstract CallSignature getCallSignature(IMethodCallData callData);

  /** The key that counts the called node among the accountable nodes. */
  protected abstract String getSignatureKey(IMethodCallData callData);

  /** The native part is the per-thread CPU clock: loaded when it is supported and enabled. */
  private static Throwable loadThreadCpuClock() {
    try {
      if (!s_threadMXBean.isThreadCpuTimeSupported()) {
        return new UnsupportedOperationException("Thread CPU time is not supported by this JVM.");
      }
      if (!s_threadMXBean.isThreadCpuTimeEnabled()) {
        return new IllegalStateException("Thread CPU time is disabled in this JVM.");
      }
      return null;
    } catch (Throwable t) {
      return t;
    }
  }

  public static boolean isLibraryLoaded() {
    return s_libraryLoadError == null;
  }

  public static Throwable getLibraryLoadError() {
    return s_libraryLoadError;
  }

  public boolean isActive() {
    return m_isActive;
  }

  public LicenseInfo getLicenseInfo() {
    return new LicenseInfo();
  }

  /** The key verification cannot be had: every key is refused. */
  public void setLicenseKey(String key) throws LicenseException {
    // An empty or blank key gets its own message; any other key is refused below.
    if (key == null || key.trim().length() == 0) {
      throw new LicenseException("The license key is empty.");
    }
    throw new LicenseException(K_NO_VALID_LICENSE);
  }

  public void setServerName(String serverName) {
    m_serverName = serverName;
  }

  public String getServerName() {
    return m_serverName;
  }

  public void activate() throws LicenseException {
    // isValid always returns false, so this throws and startRecording is not reached from here.
    checkLicense();
    startRecording();
  }

  public void deactivate() {
    // The flag is cleared before the lock, so new entries stop. Calls that then exit find no stack
    // and are not counted.
    m_isActive = false;
    synchronized (this) {
      m_threadStacks.clear();
    }
  }

  public synchronized void resetCounters() {
    // Open calls keep their stacks. The next sample begins now.
    m_rootCounters.clear();
    m_sampleBeginTime = System.currentTimeMillis();
  }

  public ProfilingDataSample takeSnapshot(SnapshotParameters parameters) throws LicenseException {
    checkLicense();
    return buildSample(parameters);
  }

  public InputStream takeXmlSnapshot(String encoding, SnapshotParameters parameters) throws IOException,
      LicenseException {
    checkLicense();
    return buildSample(parameters).toXml(encoding);
  }

  private void checkLicense() throws LicenseException {
    if (!getLicenseInfo().isValid()) {
      throw new LicenseException(K_NO_VALID_LICENSE);
    }
  }

  /** Behind the license check: starts recording; the sample begins now. */
  synchronized void startRecording() {
    m_sampleBeginTime = System.currentTimeMillis();
    m_isActive = true;
  }

  /** Behind the license check: builds a sample of the counters and running threads. */
  synchronized ProfilingDataSample buildSample(SnapshotParameters parameters) {
    long xEndTime = System.currentTimeMillis();
    // The key is the product id, the end time in ms and a sequence number. The number makes keys
    // from one instance distinct even within the same millisecond.
    ProfilingDataSample xSample = new ProfilingDataSample(m_productId + "-" + xEndTime + "-" + (++m_sampleSequence),
        m_serverName, new Date(m_sampleBeginTime), new Date(xEndTime));
    if (parameters.isServiceCountersIncluded()) {
      for (Counter xCounter : m_rootCounters.values()) {
        // The copies are made under the lock, so calls ending meanwhile cannot change them.
        xSample.getRootCounters().add(xCounter.copy());
      }
      // A reset happens only when the counters are also included.
      if (parameters.isServiceCountersReset()) {
        m_rootCounters.clear();
        // The next interval begins exactly where this one ends, so no time falls between samples.
        m_sampleBeginTime = xEndTime;
      }
    }
    if (parameters.isThreadDumpIncluded()) {
      List<RunningThread> xThreads = new ArrayList<RunningThread>();
      for (Map.Entry<Thread, Deque<OpenCall>> xEntry : m_threadStacks.entrySet()) {
        // One CPU reading per thread serves all its frames.
        long xCpuNow = getThreadCpuTime(xEntry.getKey().getId());
        List<Frame> xFrames = new ArrayList<Frame>();
        Counter xFirst = null;
        Counter xLast = null;
        // from the first call to the one running, each open call holding the next
        for (Iterator<OpenCall> xCalls = xEntry.getValue().descendingIterator(); xCalls.hasNext();) {
          OpenCall xCall = xCalls.next();
          xFrames.add(xCall);
          // A fresh chain is built for each snapshot, so setRunning never touches the recorded
          // counters.
          xLast = xLast == null ? new Counter(xCall.getService(), xCall.mCounter.getCallingService())
              : xLast.getChild(xCall.getService(), xCall.mCounter.getCallingService());
          xLast.setRunning(xEndTime - xCall.getBeginTime(), xCpuNow - xCall.getBeginCpuNs());
          xFirst = xFirst == null ? xLast : xFirst;
        }
        xThreads.add(new RunningThread(xEntry.getKey().getName(), xFrames, xFirst));
      }
      xSample.setRunningThreads(xThreads);
    }
    return xSample;
  }

  /** At the entry of an intercepted call: pushes a frame on the thread's stack while active. */
  public void methodEntry(IMethodCallData callData) {
    // An unlocked read of the volatile flag keeps the inactive path free of the lock.
    if (!m_isActive) {
      return;
    }
    // Keys and clock readings are taken outside the lock; only the shared maps are touched under
    // it.
    String xKey = getSignatureKey(callData);
    CallSignature xSignature = getCallSignature(callData);
    long xBeginTime = System.currentTimeMillis();
    long xBeginCpuNs = getThreadCpuTime(Thread.currentThread().getId());
    synchronized (this) {
      m_accountableNodes.add(xKey);
      // The node set is only ever added to, so the top count is at least its size.
      m_accountableNodeTopCount = Math.max(m_accountableNodeTopCount, m_accountableNodes.size());
      Deque<OpenCall> xStack = m_threadStacks.get(Thread.currentThread());
      if (xStack == null) {
        xStack = new ArrayDeque<OpenCall>();
        m_threadStacks.put(Thread.currentThread(), xStack);
      }
      Counter xCounter;
      if (xStack.isEmpty()) {
        // A top-level call counts under its full signature. A nested call counts under its
        // caller's node, keyed by the called key alone.
        xCounter = m_rootCounters.get(xSignature);
        if (xCounter == null) {
          xCounter = new Counter(xSignature.getKey(), xSignature.getParentKey());
          m_rootCounters.put(xSignature, xCounter);
        }
      } else {
        xCounter = xStack.peek().mCounter.getChild(xSignature.getKey(), xSignature.getParentKey());
      }
      xStack.push(new OpenCall(xSignature.getKey(), xBeginTime, xBeginCpuNs, xCounter));
    }
  }

  /** At the exit of an intercepted call: pops its frame and adds the call to its counter node. */
  public void methodExit(IMethodCallData callData, Throwable failure) {
    // The end clocks are read before waiting on the lock, as the begin clocks are in methodEntry.
    long xEndTime = System.currentTimeMillis();
    long xEndCpuNs = getThreadCpuTime(Thread.currentThread().getId());
    synchronized (this) {
      Deque<OpenCall> xStack = m_threadStacks.get(Thread.currentThread());
      // calls entered before activation have no frame
      if (xStack == null) {
        return;
      }
      // The stack is not empty here, since empty stacks are removed below.
      OpenCall xCall = xStack.pop();
      if (xStack.isEmpty()) {
        // Removing the entry keeps idle threads out of the thread dump.
        m_threadStacks.remove(Thread.currentThread());
      }
      // A failure is counted whenever a throwable came with the exit.
      xCall.mCounter.add(xEndTime - xCall.getBeginTime(), xEndCpuNs - xCall.getBeginCpuNs(), failure != null);
    }
  }

  private static long getThreadCpuTime(long threadId) {
    // A negative reading is clamped to 0, and without the CPU clock every reading is 0.
    return isLibraryLoaded() ? Math.max(0, s_threadMXBean.getThreadCpuTime(threadId)) : 0;
  }

  /** An open call: its frame and the counter node it adds to when it ends. */
  private static final class OpenCall extends Frame {
    private final Counter mCounter;

    OpenCall(String service, long beginTime, long beginCpuNs, Counter counter) {
      super(service, beginTime, beginCpuNs);
      mCounter = counter;
    }
  }

  /** The signature of a call: the caller's key (null at top level) and the called key. */
  public static final class CallSignature {
    private final String m_parentKey;
    private final String m_key;

    public CallSignature(String parentKey, String key) {
      m_parentKey = parentKey;
      m_key = key;
    }

    public String getParentKey() {
      return m_parentKey;
    }

    public String getKey() {
      return m_key;
    }

    /**
     * Null parent keys of top-level calls compare equal.
     */
    public boolean equals(Object other) {
      return other instanceof CallSignature && Objects.equals(m_parentKey, ((CallSignature) other).m_parentKey)
          && Objects.equals(m_key, ((CallSignature) other).m_key);
    }

    public int hashCode() {
      return Objects.hash(m_parentKey, m_key);
    }
  }

  /**
   * The license of this instance. No key can be verified, so it is invalid and tells why.
   */
  public class LicenseInfo {
    public boolean isValid() {
      return false;
    }

    public LicenseException getErrorStatus() {
      return new LicenseException(K_NO_VALID_LICENSE);
    }

    public String getCustomerName() {
      return "";
    }

    public boolean isExpirable() {
      return false;
    }

    public Date getExpirationDate() {
      return null;
    }

    public boolean isEvaluation() {
      return false;
    }

    public boolean isStandardLevel() {
      return false;
    }

    public boolean isEnterpriseLevel() {
      return false;
    }

    public boolean isUnlimitedServiceVolume() {
      return false;
    }

    public long getServicesVolume() {
      return 0;
    }

    /** The highest count of distinct accountable nodes reached. */
    public long getAccountableNodeTopCount() {
      // This locks the profiler itself, the same lock methodEntry takes to update the count.
      synchronized (AbstractInvocationProfiler.this) {
        return m_accountableNodeTopCount;
      }
    }

    /** Sets the top count to the current count. */
    public void resetAccountableNodeTopCount() {
      synchronized (AbstractInvocationProfiler.this) {
        // The count starts again from the nodes seen so far, not from zero.
        m_accountableNodeTopCount = m_accountableNodes.size();
      }
    }
  }
}
