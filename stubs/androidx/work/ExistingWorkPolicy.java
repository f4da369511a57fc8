// Stand-in for WorkManager (androidx.work), which no registry here serves: a small working
// replacement with what the app calls. What to do with the pending work of the same unique name.
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE, KEEP
}
