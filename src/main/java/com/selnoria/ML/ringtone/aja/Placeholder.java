/*
 * Empty final class with no fields, constructors or methods.
 */
package com.selnoria.ML.ringtone.aja;

final public class Placeholder {
}
