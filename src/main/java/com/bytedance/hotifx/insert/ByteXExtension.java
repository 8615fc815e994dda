/*
 * Plugin settings block named HotfixInsert, with enableInDebug set to true on construction.
 */
package com.bytedance.hotifx.insert;

import com.ss.android.ugc.bytex.common.BaseExtension;

public class ByteXExtension extends BaseExtension{

    public ByteXExtension() {
        enableInDebug(true);
    }

    @Override
    public String getName() {
        return "HotfixInsert";
    }
}
