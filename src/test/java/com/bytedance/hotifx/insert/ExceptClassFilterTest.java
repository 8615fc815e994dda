/*
 * Tests the except-class rules that keep classes out of instrumentation: exact names, * and **
 * wildcards, extends and implements clauses, and rules refused as malformed. Each case collects
 * one rule into a fresh filter and asks whether a class is hit, the class being given by package,
 * simple name, internal super name and internal interface names.
 */
package com.bytedance.hotifx.insert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bytedance.hotifx.insert.insert.exceptclass.ExceptClassFilter;

import org.junit.Test;

public class ExceptClassFilterTest {

    private static final String[] NO_INTERFACES = {};

    /**
     * A new filter per call keeps rules from earlier cases out of the answer.
     */
    private static boolean hit(String rule, String packageName, String className, String superName, String... interfaces) {
        ExceptClassFilter filter = new ExceptClassFilter();
        filter.collectRule(rule);
        return filter.isHit(packageName, className, superName, interfaces);
    }

    @Test
    public void exactAndWildcardRules() {
        assertEquals(true, hit("com.app.Main", "com.app", "Main", "java/lang/Object"));
        assertEquals(false, hit("com.app.Main", "com.app", "MainPage", "java/lang/Object"));
        assertEquals(true, hit("com.app.*Activity", "com.app", "MainActivity", "java/lang/Object"));
        assertEquals(false, hit("com.app.*Activity", "com.other", "MainActivity", "java/lang/Object"));
        assertEquals(true, hit("com.app.**Activity", "com.app", "MainActivity", "java/lang/Object"));
        // A package given with slashes matches a rule written with dots.
        assertEquals(true, hit("com.app.ui.Main", "com/app/ui", "Main", "java/lang/Object"));
        assertEquals(true, hit("com.app.Main*", "com.app", "MainPage", "java/lang/Object"));
        assertEquals(true, hit("**.Main", "any.where", "Main", "java/lang/Object"));
        assertEquals(true, hit("com.app.**", "com.app", "Anything", "java/lang/Object"));
        // A single * stands for exactly one package segment: com.app.ui matches com.*.ui but
        // com.app.home.ui does not, while a leading ** matches any.where.
        assertEquals(true, hit("com.*.ui.Main", "com.app.ui", "Main", "java/lang/Object"));
        assertEquals(false, hit("com.*.ui.Main", "com.app.home.ui", "Main", "java/lang/Object"));
    }

    @Test
    public void extendsAndImplementsRules() {
        assertEquals(true, hit("com.app.Main extends com.app.Base", "com.app", "Main", "com/app/Base"));
        assertEquals(false, hit("com.app.Main extends com.app.Base", "com.app", "Main", "com/app/Other"));
        // An extends clause naming java.lang.Object does not hit even when that is the super
        // class.
        assertEquals(false, hit("com.app.Main extends java.lang.Object", "com.app", "Main", "java/lang/Object"));
        assertEquals(true, hit("com.app.* extends com.app.Base", "com.app", "Main", "com/app/Base"));
        assertEquals(true, hit("com.app.Main implements com.app.Api", "com.app", "Main", "java/lang/Object",
                "com/app/Api"));
        assertEquals(true, hit("com.app.ui.Main implements com.app.Api", "com/app/ui", "Main", "java/lang/Object",
                "com/app/Api"));
        assertEquals(false, hit("com.app.Main implements com.app.Api", "com.app", "Main", "java/lang/Object",
                NO_INTERFACES));
        // An implements clause hits when any one of the class's interfaces matches, here the
        // second.
        assertEquals(true, hit("com.app.** implements com.app.Api", "com.app", "Main", "java/lang/Object",
                "com/app/Other", "com/app/Api"));
    }

    @Test
    public void malformedRulesAreRefused() {
        // Refused forms: a double space before extends, a * inside a class name, two wildcards in
        // one name, a * inside a package segment, and three stars.
        for (String rule : new String[]{"com.app.Main  extends com.app.Base", "com.app.Ma*in", "com.app.*Main*",
                "com.hot*.Main", "com.app.M***"}) {
            try {
                new ExceptClassFilter().collectRule(rule);
                fail(rule);
            } catch (RuntimeException expected) {
                // refused while collecting
            }
        }
    }
}
