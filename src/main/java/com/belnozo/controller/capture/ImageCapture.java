/*
 * Holds no state or behavior; only a public no-argument constructor exists.
 */
package com.belnozo.controller.capture;

public class ImageCapture {
    public ImageCapture() {
    }
}
