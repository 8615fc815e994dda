/*
 * Stand-in for the ByteX framework: what a ByteX plugin shares with its transform, the project,
 * the Android extension, the plugin's settings and a logger that fans out to its sinks.
 */
package com.ss.android.ugc.bytex.common;

import com.android.build.gradle.AppExtension;
import com.ss.android.ugc.bytex.common.log.ILogger;
import com.ss.android.ugc.bytex.common.log.LevelLog;
import com.ss.android.ugc.bytex.common.log.LogDistributor;

import org.gradle.api.Project;

public class BaseContext<E extends BaseExtension> {

    protected final Project project;
    protected final AppExtension android;
    protected final E extension;
    private final ILogger logger = new LevelLog(new LogDistributor());

    public BaseContext(Project project, AppExtension android, E extension) {
        this.project = project;
        this.android = android;
        this.extension = extension;
    }

    public ILogger getLogger() {
        return logger;
    }
}
