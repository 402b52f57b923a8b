/*
 * Empty class with only a public no-argument constructor and no state.
 */
package com.belnozo.model.connection.socket;

public class Socket {
    public Socket() {
    }
}
