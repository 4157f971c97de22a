/*
 * Drives WorkerSync with four real threads through repeated rounds of stride checkpoints. It
 * checks that no worker passes a checkpoint before all have arrived, and that each round elects
 * exactly one updater, who publishes a fresh WorkerSync before anyone leaves postUpdate. A second
 * test probes ForkedTestConfig.adjustStrideCount with fake memory and time costs.
 */
package org.openjdk.evbelix.infra.runners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class WorkerSyncTest {
    static final int WORKERS = 4, STRIDES = 50, ROUNDS = 5;

    /**
     * Volatile so a worker reading it after postUpdate sees the sync published by that round's
     * updater.
     */
    volatile WorkerSync workerSync;

    @ParameterizedTest
    @ValueSource(ints = {WorkerSync.SPIN, WorkerSync.YIELD, WorkerSync.PARK})
    void releasesAllWorkersPerCheckpointAndPublishesOneNextSyncPerRound(int style) throws Exception {
        AtomicInteger stridesDone = new AtomicInteger();
        AtomicInteger updaters = new AtomicInteger();
        List<Throwable> failures = new ArrayList<>();
        workerSync = new WorkerSync(false, WORKERS, style);
        List<Thread> threads = new ArrayList<>();
        for (int w = 0; w < WORKERS; w++) {
            threads.add(new Thread(() -> {
                try {
                    for (int round = 0; round < ROUNDS; round++) {
                        WorkerSync sync = workerSync;
                        int c = 0;
                        for (int stride = 1; stride <= STRIDES; stride++) {
                            stridesDone.incrementAndGet();
                            c += WORKERS;
                            sync.awaitCheckpoint(c);
                            // Subtracting the 200 increments of each earlier round leaves this
                            // round's count. After checkpoint c = stride * 4, all four workers
                            // must have counted, so stride 3 needs at least 12.
                            int done = stridesDone.get() - round * STRIDES * WORKERS;
                            assertTrue(done >= stride * WORKERS, "left a checkpoint early");
                        }
                        // Exactly one worker per round may win, and the final updater count must
                        // equal ROUNDS.
                        if (sync.tryStartUpdate()) {
                            updaters.incrementAndGet();
                            workerSync = new WorkerSync(false, WORKERS, style);
                        }
                        sync.postUpdate();
                        // The winner publishes before its postUpdate, so postUpdate must hold
                        // every worker until workerSync has been replaced.
                        assertTrue(workerSync != sync, "left postUpdate before the next sync");
                    }
                } catch (Throwable t) {
                    // Synchronized because several workers may add to the ArrayList at once.
                    synchronized (failures) {
                        failures.add(t);
                    }
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread t : threads) {
            // A bounded wait keeps a hung worker from stalling the suite; the count checks below
            // then fail instead.
            t.join(60_000);
        }
        assertEquals(List.of(), failures);
        assertEquals(ROUNDS, updaters.get());
        assertEquals(ROUNDS * STRIDES * WORKERS, stridesDone.get());
    }

    @Test
    void adjustStrideCountStaysWithinTheMemoryAndTimeBudgets() {
        ForkedTestConfig config = new ForkedTestConfig();
        List<Integer> sizes = new ArrayList<>();
        // 10,000 bytes a state: 64 MiB holds 6,710 states, so 16 strides of 256 fit and 32 do not.
        config.adjustStrideCount((size, costs) -> {
            sizes.add(size);
            costs[0] += size * 10_000L;
        });
        assertEquals(16, config.strideCount);
        // Probes double from 512 states, which is 2 strides of 256, and stop at 8,192 once 32
        // strides exceed the memory budget.
        assertEquals(List.of(512, 1024, 2048, 4096, 8192), sizes);

        // A tenth of 100 ms is 10 ms: at 1 microsecond a state, 32 strides of 256 fit and 64 do not.
        config.adjustStrideCount((size, costs) -> costs[1] += size * 1_000L);
        // For example, 8,192 states take 8.2 ms and 16,384 take 16.4 ms, so the count settles at
        // 32.
        assertEquals(32, config.strideCount);

        // With no cost reported, the doubling runs all the way to the cap.
        config.adjustStrideCount((size, costs) -> { });
        assertEquals(ForkedTestConfig.MAX_STRIDE_COUNT, config.strideCount);
    }
}
