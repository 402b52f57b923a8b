/*
 * Mutable pair of public name and value strings, both set by the only constructor.
 */
package com.belnozo.model.data.configuration;

public class ImageIllumination {

    public String name = null;
    public String value = null;


    public ImageIllumination(String name, String value){
        this.name = name;
        this.value = value;
    }
}
