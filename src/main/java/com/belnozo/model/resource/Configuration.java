/*
 * Declares an empty public class that holds no fields or behavior.
 */
package com.belnozo.model.resource;

public class Configuration {
}
