package com.belnozo.utilities;

/**
 * Missing XML file Exception class
 *
 */
public class MissingXmlFileException extends Exception {

    /**
     * Constructor
     *
     * @param message
     */
    public MissingXmlFileException(String message) {
        // The message is passed unchanged as the exception's detail message.
        super(message);
    }
}
