/*
 * Builds greetings from the name field: greet() wraps "Hello, " plus name in angle brackets and
 * appends Farewell's text, and greet(times) repeats that.
 */
package com.example.app;

import com.bytedance.hotfix.base.Modify;

public class Greeter {

    private String name = "world";

    private String decorate(String text) {
        return "<" + text + ">";
    }

    @Modify
    public String greet() {
        // With name "world" this returns "<Hello, world> Bye!", so greet(2) returns that text
        // twice.
        return decorate("Hello, " + name) + " " + new Farewell().bye();
    }

    public String greet(int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(greet());
        }
        return sb.toString();
    }

    public static long twice(long value) {
        return value * 2;
    }
}
