/*
 * Marked @Add; its bye method returns the constant text "Bye!".
 */
package com.example.app;

import com.bytedance.hotfix.base.Add;

@Add
public class Farewell {

    public String bye() {
        return "Bye!";
    }
}
