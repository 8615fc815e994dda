/*
 * Plugin settings block named robust, with enableInDebug set to true on construction.
 */
package com.bytedance.hotifx.insert;

import com.ss.android.ugc.bytex.common.BaseExtension;

public class InsertExtension extends BaseExtension {

    public InsertExtension() {
        enableInDebug(true);
    }

    @Override
    public String getName() {
        return "robust";
    }
}
