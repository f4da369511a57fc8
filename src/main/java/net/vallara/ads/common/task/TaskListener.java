package net.vallara.ads.common.task;

import net.vallara.ads.common.util2.ErrorInfo;

public interface TaskListener {
    void onSuccess();
    void onFailure(ErrorInfo error);
}
