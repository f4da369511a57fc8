/*
 * Lists five states of a task: INIT, RUNNING and the outcomes SUCCESS, FAILED and CANCELED.
 */
package net.vallara.ads.common.task;

public enum TaskState {
    INIT, RUNNING, SUCCESS, FAILED, CANCELED
}
