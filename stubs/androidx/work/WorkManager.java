// Stand-in for WorkManager (androidx.work), which no registry here serves: a small working
// replacement with what the app calls. It runs each enqueued worker on the main looper once its
// delay has passed (while the app's process lives; nothing is persisted).
package androidx.work;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {
    private static WorkManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> uniqueWork = new HashMap<>();

    public static synchronized WorkManager getInstance() {
        if (instance == null) {
            instance = new WorkManager();
        }
        return instance;
    }

    public synchronized void enqueueUniqueWork(final String uniqueWorkName, ExistingWorkPolicy policy, final OneTimeWorkRequest request) {
        Runnable pending = uniqueWork.get(uniqueWorkName);
        if (pending != null) {
            if (policy == ExistingWorkPolicy.KEEP) {
                return;
            }
            handler.removeCallbacks(pending);
        }
        Runnable work = new Runnable() {
            @Override
            public void run() {
                synchronized (WorkManager.this) {
                    uniqueWork.remove(uniqueWorkName);
                }
                try {
                    Worker worker = request.workerClass.getDeclaredConstructor().newInstance();
                    worker.setInputData(request.inputData);
                    worker.doWork();
                } catch (ReflectiveOperationException e) {
                    Log.e("WorkManager", "cannot run " + request.workerClass.getName(), e);
                }
            }
        };
        uniqueWork.put(uniqueWorkName, work);
        handler.postDelayed(work, request.initialDelayMillis);
    }
}
