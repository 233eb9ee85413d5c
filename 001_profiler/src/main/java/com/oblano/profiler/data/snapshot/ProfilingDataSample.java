/*
 * Holds one profiler sample, made of the root invocation counter trees and optionally the threads
 * still inside services, and writes it as a service-counters XML document. Counter nodes add up
 * finished calls through add and form a tree whose children are found by service name; setRunning
 * instead marks a node as one call in progress. toXml walks the root trees recursively. If a
 * thread list was set, it then writes each thread with its chain of open-call counters and its
 * call stack. The whole document is built in memory and returned as a byte stream.
 */
package com.oblano.profiler.data.snapshot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * One sample of the profiler's data: the root invocation counter trees and the running threads.
 */
public class ProfilingDataSample {
  /**
   * Pattern for every time attribute, local time to the millisecond; format makes a new formatter
   * on each call.
   */
  private static final String K_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

  private final String mSampleKey;
  private final String mServerName;
  /**
   * Only the dates' millisecond values are written, so both must be non-null when toXml runs.
   */
  private final Date mBeginTime;
  private final Date mEndTime;
  private final List<Counter> mRootCounters = new ArrayList<Counter>();
  /** null when no thread dump was included. */
  private List<RunningThread> mRunningThreads = null;

  public ProfilingDataSample(String sampleKey, String serverName, Date beginTime, Date endTime) {
    mSampleKey = sampleKey;
    mServerName = serverName;
    mBeginTime = beginTime;
    mEndTime = endTime;
  }

  /**
   * Returns the live list, not a copy, so adding to it changes what toXml writes.
   */
  public List<Counter> getRootCounters() {
    return mRootCounters;
  }

  public void setRunningThreads(List<RunningThread> runningThreads) {
    mRunningThreads = runningThreads;
  }

  /**
   * The sample as a service-counters XML document in the given encoding (null: UTF-8).
   */
  public InputStream toXml(String encoding) throws IOException {
    String xEncoding = encoding == null ? "UTF-8" : encoding;
    ByteArrayOutputStream xBytes = new ByteArrayOutputStream();
    try {
      // The same encoding name goes to the writer and to the XML declaration below, so the bytes
      // match what the header states.
      XMLStreamWriter xWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(xBytes, xEncoding);
      xWriter.writeStartDocument(xEncoding, "1.0");
      xWriter.writeStartElement("service-counters");
      writeAttribute(xWriter, "sample-key", mSampleKey);
      writeAttribute(xWriter, "server-name", mServerName);
      writeAttribute(xWriter, "sample-begin-time", format(mBeginTime.getTime()));
      writeAttribute(xWriter, "sample-end-time", format(mEndTime.getTime()));
      for (Counter xCounter : mRootCounters) {
        writeInvocation(xWriter, xCounter);
      }
      // A null list writes no running-threads element at all, while an empty list writes an empty
      // one.
      if (mRunningThreads != null) {
        xWriter.writeStartElement("running-threads");
        for (RunningThread xThread : mRunningThreads) {
          // Frames run from the first call to the one running, so the last is the most recent;
          // each thread must have at least one frame.
          Frame xLastEvent = xThread.mFrames.get(xThread.mFrames.size() - 1);
          xWriter.writeStartElement("running-thread");
          writeAttribute(xWriter, "thread-name", xThread.mName);
          // Both lastevent attributes come from the most recent frame's begin time and its thread
          // CPU reading.
          writeAttribute(xWriter, "lastevent-system-time", format(xLastEvent.mBeginTime));
          writeAttribute(xWriter, "lastevent-threadcpu-time-ns", "" + xLastEvent.mBeginCpuNs);
          xWriter.writeStartElement("counters");
          // The thread's counters are a single chain written as one nested invocation tree.
          writeInvocation(xWriter, xThread.mCounters);
          xWriter.writeEndElement();
          xWriter.writeStartElement("call-stack");
          for (Frame xFrame : xThread.mFrames) {
            // An empty element takes the attributes written after it, so no end element is needed
            // per frame.
            xWriter.writeEmptyElement("frame");
            writeAttribute(xWriter, "service", xFrame.mService);
            writeAttribute(xWriter, "begin-system-time", format(xFrame.mBeginTime));
            writeAttribute(xWriter, "begin-threadcpu-time-ns", "" + xFrame.mBeginCpuNs);
          }
          xWriter.writeEndElement();
          xWriter.writeEndElement();
        }
        xWriter.writeEndElement();
      }
      xWriter.writeEndDocument();
      xWriter.close();
    } catch (XMLStreamException e) {
      // XML errors reach the caller as an IOException with the original as its cause.
      throw new IOException(e.getMessage(), e);
    }
    return new ByteArrayInputStream(xBytes.toByteArray());
  }

  /**
   * Formats epoch milliseconds in the JVM's default time zone; e.g. 0 in UTC writes 1970-01-01
   * 00:00:00.000.
   */
  private static String format(long time) {
    return new SimpleDateFormat(K_TIME_FORMAT).format(new Date(time));
  }

  /**
   * A null value leaves the attribute out rather than writing an empty one.
   */
  private static void writeAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
    if (value != null) {
      writer.writeAttribute(name, value);
    }
  }

  /**
   * Writes the node and then, depth first, all its children; a node without children gets no
   * child-invocations element.
   */
  private static void writeInvocation(XMLStreamWriter writer, Counter counter) throws XMLStreamException {
    writer.writeStartElement("invocation");
    writeAttribute(writer, "service", counter.mService);
    writeAttribute(writer, "calling-service", counter.mCallingService);
    writeAttribute(writer, "elapsed-ms", "" + counter.mElapsedMs);
    writeAttribute(writer, "cpu-ns", "" + counter.mCpuNs);
    writeAttribute(writer, "call-count", "" + counter.mCallCount);
    writeAttribute(writer, "exception-count", "" + counter.mExceptionCount);
    // Running nodes carry only the totals set by setRunning, so their min and max attributes are
    // left out.
    if (!counter.mIsRunning) {
      writeAttribute(writer, "min-elapsed-ms", "" + counter.mMinElapsedMs);
      writeAttribute(writer, "max-elapsed-ms", "" + counter.mMaxElapsedMs);
      writeAttribute(writer, "min-cpu-ns", "" + counter.mMinCpuNs);
      writeAttribute(writer, "max-cpu-ns", "" + counter.mMaxCpuNs);
    }
    if (!counter.mChildren.isEmpty()) {
      writer.writeStartElement("child-invocations");
      for (Counter xChild : counter.mChildren.values()) {
        writeInvocation(writer, xChild);
      }
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  /**
   * The counters of one invocation node: its calls with their elapsed and CPU time, and the nodes of
   * the services it called.
   */
  public static class Counter {
    private final String mService;
    private final String mCallingService;
    private long mElapsedMs = 0;
    private long mCpuNs = 0;
    private long mCallCount = 0;
    private long mExceptionCount = 0;
    private long mMinElapsedMs = 0;
    private long mMaxElapsedMs = 0;
    private long mMinCpuNs = 0;
    private long mMaxCpuNs = 0;
    /** A call still running, counted so far; it has no min/max. */
    private boolean mIsRunning = false;
    /**
     * Keyed by service name alone and kept in first-call order, which is the order toXml writes
     * them.
     */
    private final Map<String, Counter> mChildren = new LinkedHashMap<String, Counter>();

    public Counter(String service, String callingService) {
      mService = service;
      mCallingService = callingService;
    }

    public String getCallingService() {
      return mCallingService;
    }

    /** The node of the called service, made on its first call. */
    public Counter getChild(String service, String callingService) {
      // Only the service name is looked up, so a later call with another calling service reuses
      // the first node and keeps its calling service.
      Counter xChild = mChildren.get(service);
      if (xChild == null) {
        xChild = new Counter(service, callingService);
        mChildren.put(service, xChild);
      }
      return xChild;
    }

    /** Adds one finished call. */
    public void add(long elapsedMs, long cpuNs, boolean failed) {
      // The first call sets both minimums, which start at zero and would otherwise stay there;
      // e.g. calls of 5, 3 and 8 ms give min 3, max 8, total 16, count 3.
      if (mCallCount == 0 || elapsedMs < mMinElapsedMs) {
        mMinElapsedMs = elapsedMs;
      }
      if (mCallCount == 0 || cpuNs < mMinCpuNs) {
        mMinCpuNs = cpuNs;
      }
      // Maximums need no first-call case while times are not negative, since they start at zero.
      mMaxElapsedMs = Math.max(mMaxElapsedMs, elapsedMs);
      mMaxCpuNs = Math.max(mMaxCpuNs, cpuNs);
      mElapsedMs += elapsedMs;
      mCpuNs += cpuNs;
      mCallCount++;
      if (failed) {
        mExceptionCount++;
      }
    }

    /** Makes this node one call still running, with its elapsed and CPU time so far. */
    public void setRunning(long elapsedMs, long cpuNs) {
      // Overwrites rather than adds, because the node stands for exactly one call in progress.
      mElapsedMs = elapsedMs;
      mCpuNs = cpuNs;
      mCallCount = 1;
      mIsRunning = true;
    }

    /**
     * Deep copy: children are copied recursively, so calls added to the original later do not show
     * in the copy.
     */
    public Counter copy() {
      Counter xCopy = new Counter(mService, mCallingService);
      xCopy.mElapsedMs = mElapsedMs;
      xCopy.mCpuNs = mCpuNs;
      xCopy.mCallCount = mCallCount;
      xCopy.mExceptionCount = mExceptionCount;
      xCopy.mMinElapsedMs = mMinElapsedMs;
      xCopy.mMaxElapsedMs = mMaxElapsedMs;
      xCopy.mMinCpuNs = mMinCpuNs;
      xCopy.mMaxCpuNs = mMaxCpuNs;
      for (Counter xChild : mChildren.values()) {
        xCopy.mChildren.put(xChild.mService, xChild.copy());
      }
      return xCopy;
    }
  }

  /**
   * A call on a thread's stack: the service and when it began.
   */
  public static class Frame {
    private final String mService;
    /**
     * Epoch milliseconds, as format reads it; the CPU reading below is in nanoseconds.
     */
    private final long mBeginTime;
    private final long mBeginCpuNs;

    public Frame(String service, long beginTime, long beginCpuNs) {
      mService = service;
      mBeginTime = beginTime;
      mBeginCpuNs = beginCpuNs;
    }

    public String getService() {
      return mService;
    }

    public long getBeginTime() {
      return mBeginTime;
    }

    public long getBeginCpuNs() {
      return mBeginCpuNs;
    }
  }

  /**
   * A thread inside services: its frames from the first call to the one running, and the chain of
   * its open calls as counters.
   */
  public static class RunningThread {
    private final String mName;
    /**
     * First call to most recent; toXml takes the last frame as the thread's latest event.
     */
    private final List<Frame> mFrames;
    /**
     * Root of the chain of open-call nodes, with one child for each deeper call.
     */
    private final Counter mCounters;

    public RunningThread(String name, List<Frame> frames, Counter counters) {
      mName = name;
      mFrames = frames;
      mCounters = counters;
    }
  }
}
