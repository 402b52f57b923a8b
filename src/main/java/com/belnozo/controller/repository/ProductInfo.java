/*
 * Empty placeholder with a public no-argument constructor and no state.
 */
package com.belnozo.controller.repository;

public class ProductInfo {
    public ProductInfo() {
    }
}
