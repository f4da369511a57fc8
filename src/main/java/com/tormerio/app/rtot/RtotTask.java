package com.tormerio.app.rtot;

import org.json.JSONObject;

/**
 * A task content received from the rtot server.
 * @see RtotManager
 */
class RtotTask {

    /**
     * The fields are final, but contentJson is a mutable JSONObject shared with callers of
     * getTaskContent.
     */
    private final String taskName;
    private final String testId;
    private final String contentId;
    private final JSONObject contentJson;

    /**
     * The {@code RtotTask} constructor.
     *
     * @param taskName task name
     * @param testId task test id
     * @param contentId task content id
     * @param contentJson task content json object
     */
    RtotTask(String taskName, String testId, String contentId, JSONObject contentJson) {
        // No validation is done here. RtotManager only builds tasks with non-empty strings and
        // non-null content.
        this.taskName = taskName;
        this.testId = testId;
        this.contentId = contentId;
        this.contentJson = contentJson;
    }

    /**
     * Get task name.
     *
     * @return task name
     */
    String getTaskName() {
        return taskName;
    }

    /**
     * Get task test id.
     *
     * @return task test id
     */
    String getTestId() {
        return testId;
    }

    /**
     * Get task content id.
     *
     * @return task content id
     */
    String getContentId() {
        return contentId;
    }

    /**
     * Get task content json object.
     *
     * @return task content json
     */
    JSONObject getContentJson() {
        return contentJson;
    }

    @Override
    public String toString() {
        // Includes the entire content JSON, so the output can be long.
        return "taskName=" + taskName + " testId=" + testId + " contentId=" + contentId + " contentJSON="
                + contentJson;
    }
}
