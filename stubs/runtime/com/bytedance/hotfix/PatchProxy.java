/*
 * Stand-in for the app-side patch runtime, which is not part of this project: the dispatch that
 * the insert plugin puts at the start of each numbered method (the contract is written at the top
 * of AsmInsertImpl). A loaded patch is its PatchDispatcher class, set in "patch".
 */
package com.bytedance.hotfix;

public class PatchProxy {

    public static Class<?> patch;

    public static PatchProxyResult proxy(Object[] args, Object current, int methodId) {
        PatchProxyResult result = new PatchProxyResult();
        try {
            if (patch != null && (Boolean) patch.getMethod("isSupported", int.class).invoke(null, methodId)) {
                result.result = patch.getMethod("accessDispatch", int.class, Object.class, Object[].class)
                        .invoke(null, methodId, current, args);
                result.isSupported = true;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
