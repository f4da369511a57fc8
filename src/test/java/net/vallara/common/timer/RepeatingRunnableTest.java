package net.vallara.common.timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepeatingRunnableTest {

    @Test
    public void runsOnceAfterTheDelayAndNotOnceCancelled() {
        AtomicInteger runs = new AtomicInteger();
        RepeatingRunnable once = new RepeatingRunnable();
        once.scheduleOnce(runs::incrementAndGet, 100);
        // 99 ms is one short of the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(0, runs.get());
        // 10 s would allow many repeats, so a count of 1 shows it ran once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, runs.get());

        RepeatingRunnable cancelled = new RepeatingRunnable();
        cancelled.scheduleOnce(runs::incrementAndGet, 100);
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The counter is shared, so 1 means the cancelled task never ran.
        assertEquals(1, runs.get());
    }
}
