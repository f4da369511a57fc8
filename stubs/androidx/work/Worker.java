// Stand-in for WorkManager (androidx.work), which no registry here serves: a small working
// replacement with what the app calls. A unit of work that WorkManager runs when its time comes.
package androidx.work;

public abstract class Worker {

    public enum Result {
        SUCCESS, FAILURE, RETRY
    }

    private Data inputData = new Data.Builder().build();

    public final Data getInputData() {
        return inputData;
    }

    void setInputData(Data inputData) {
        this.inputData = inputData;
    }

    public abstract Result doWork();
}
