/*
 * Both public fields are mutable, are set together by the only constructor and may be null.
 */
package com.belnozo.model.data.configuration;

/**
 * Holds an imager name and its value.
 */
public class Imager {
    public String name = null;
    public String value = null;


    public Imager(String name, String value){
        this.name = name;
        this.value = value;
    }
}
