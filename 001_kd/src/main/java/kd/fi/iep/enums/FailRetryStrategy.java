package kd.fi.iep.enums;

/**
 * What a scheme step does with the bills that failed: ignore them, try once more or three times.
 */
public enum FailRetryStrategy {
    IGNORE, TRYAGAIN, TRYAGAINTHREE
}
