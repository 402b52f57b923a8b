/*
 * Holds no fields or logic; only a public no-argument constructor is defined.
 */
package com.belnozo.controller.terminal;

public class Monitor {
    public Monitor() {
    }
}
