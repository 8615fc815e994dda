/*
 * greet() returns "Hello, world" with no brackets or farewell; greet(times) joins times copies,
 * giving "" when times ≤ 0, and twice doubles a long.
 */
package com.example.app;

public class Greeter {

    private String name = "world";

    private String decorate(String text) {
        return "<" + text + ">";
    }

    public String greet() {
        return "Hello, " + name;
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
