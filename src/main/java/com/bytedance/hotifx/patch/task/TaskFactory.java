/*
 * Creates Gradle tasks in the "hotfix" group, each optionally depending on another task found by
 * name.
 */
package com.bytedance.hotifx.patch.task;

import org.gradle.api.Task;
import org.gradle.api.tasks.TaskContainer;

public class TaskFactory {
    private static final String GROUP = "hotfix";
    private TaskContainer taskContainer;

    public TaskFactory(TaskContainer taskContainer) {
        this.taskContainer = taskContainer;
    }

    public <T extends Task> T registerTask(final String taskName, Class<T> type) {
        // Looks up an empty task name; when no task has that name, the new task gets no
        // dependency.
        return registerTask(taskName, type, "");
    }

    public <T extends Task> T registerTask(final String taskName, Class<T> type,
                                           final String dependOn) {
        // findByName returns null for an unknown name, which yields a task without a dependency.
        return registerTask(taskName, type, taskContainer.findByName(dependOn));
    }

    public <T extends Task> T registerTask(final String taskName, Class<T> type, Task dependOnTask) {
        // create registers the task at once and throws if the name is already taken.
        T task = taskContainer.create(taskName, type);
        task.setGroup(GROUP);
        if (dependOnTask == null) {
            return task;
        }
        task.dependsOn(dependOnTask);
        return task;
    }
}
