/*
 * A rule class whose check method returns true on every call.
 */
package com.example.app;

public class MainRule {

    public boolean check() {
        return true;
    }
}
