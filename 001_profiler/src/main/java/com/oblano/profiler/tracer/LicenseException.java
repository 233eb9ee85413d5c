package com.oblano.profiler.tracer;

/**
 * Thrown when the license check refuses a key or an operation.
 */
public class LicenseException extends Exception {
  /**
   * A checked exception, so callers of activate and the snapshots must handle a refusal.
   */
  public LicenseException(String message) {
    super(message);
  }
}
