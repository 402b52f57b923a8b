/*
 * Immutable pair of an interface name and its code; HomePage finds the active interface by
 * comparing this value with the code the FRS device reports.
 */
package com.belnozo.model.data.configuration;

/**
 * Holds an interface name and its value (the interface code).
 */
public class Interface {
    private String name = null;
    private String value = null;

    public Interface(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
