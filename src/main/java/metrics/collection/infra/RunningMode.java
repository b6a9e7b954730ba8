/*
 * Declares an enum with exactly two running modes, AMPLITUDE and CUSTOM.
 */
package metrics.collection.infra;

public enum RunningMode {
  AMPLITUDE,
  CUSTOM,
}
