/*
 * Holds a single lazily built instance: the JVM creates it when InstanceHolder is first
 * initialized, and the private constructor blocks any other instance.
 */
package com.selnoria.ML.ringtone.aja;

final public class Singleton {

    static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }

    private Singleton() {
    }

}
