/*
 * Integer codes for ad networks; NONE is zero and ADMOB is one.
 */
package com.selnoria.ML.ringtone.aja;

/**
 * Ad network codes returned by the helpers' getAdType().
 */
final public class AdType {
    static final int NONE = 0, ADMOB = 1;
}
