/*
 * Context for InsertPlugin that passes the project, Android extension and ByteXExtension unchanged
 * to BaseContext and adds no state of its own.
 */
package com.bytedance.hotifx.insert;

import com.android.build.gradle.AppExtension;
import com.ss.android.ugc.bytex.common.BaseContext;

import org.gradle.api.Project;

public class InsertContext extends BaseContext<ByteXExtension>{

    public InsertContext(Project project, AppExtension android, ByteXExtension extension) {
        super(project, android, extension);
    }
}
