package com.oblano.profiler.tracer;

/**
 * What a snapshot holds; everything is left out by default.
 */
public class SnapshotParameters {
  /**
   * Each setter returns this so calls can be chained. Every flag starts false, and an empty
   * snapshot holds only its times.
   */
  private boolean mServiceCountersIncluded = false;
  private boolean mServiceCountersReset = false;
  private boolean mThreadDumpIncluded = false;

  public SnapshotParameters withServiceCountersIncluded(boolean included) {
    mServiceCountersIncluded = included;
    return this;
  }

  /** The counters are cleared after they were copied, making the snapshot an interval one. */
  public SnapshotParameters withServiceCountersReset(boolean reset) {
    // A reset takes effect only together with withServiceCountersIncluded(true).
    mServiceCountersReset = reset;
    return this;
  }

  public SnapshotParameters withThreadDumpIncluded(boolean included) {
    mThreadDumpIncluded = included;
    return this;
  }

  public boolean isServiceCountersIncluded() {
    return mServiceCountersIncluded;
  }

  public boolean isServiceCountersReset() {
    return mServiceCountersReset;
  }

  public boolean isThreadDumpIncluded() {
    return mThreadDumpIncluded;
  }
}
