/*
 * Stand-in for the app-side patch runtime: what PatchProxy.proxy answers.
 */
package com.bytedance.hotfix;

public class PatchProxyResult {

    public boolean isSupported;

    public Object result;
}
