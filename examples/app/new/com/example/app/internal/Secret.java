/*
 * Holds value(), which returns the constant 42 on every call.
 */
package com.example.app.internal;

public class Secret {

    public int value() {
        return 42;
    }
}
