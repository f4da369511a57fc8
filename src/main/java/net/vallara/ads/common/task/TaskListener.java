/*
 * Callbacks a task invokes on success or failure, before releasing itself.
 */
package net.vallara.ads.common.task;

import net.vallara.ads.common.util.ErrorInfo;

public interface TaskListener {
    void onSuccess();
    void onFailure(ErrorInfo error);
}
