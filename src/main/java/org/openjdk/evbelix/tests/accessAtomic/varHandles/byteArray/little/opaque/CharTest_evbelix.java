package org.openjdk.evbelix.tests.accessAtomic.varHandles.byteArray.little.opaque;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.C_Result;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.LongThread;
import org.openjdk.evbelix.infra.runners.ResourceEstimator;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.infra.runners.VoidThread;
import org.openjdk.evbelix.infra.runners.WorkerSync;
import org.openjdk.evbelix.os.AffinitySupport;
import org.openjdk.evbelix.util.Counter;
import org.openjdk.evbelix.vm.AllocProfileSupport;

public final class CharTest_evbelix extends Runner<C_Result> {

    volatile WorkerSync workerSync;

    public CharTest_evbelix(ForkedTestConfig config) {
        super(config);
    }

    @Override
    public void sanityCheck(Counter<C_Result> cnt) throws Throwable {
        evbelix_sanityCheck_API(cnt);
        evbelix_sanityCheck_Resource(cnt);
    }

    private static class EvbelixThread_APICheck_actor1 extends VoidThread {
        CharTest t;
        CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor1(CharTest t, CharTest s, C_Result r) {
            super("EvbelixThread_APICheck_actor1");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor1();
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private static class EvbelixThread_APICheck_actor2 extends VoidThread {
        CharTest t;
        CharTest s;
        C_Result r;

        public EvbelixThread_APICheck_actor2(CharTest t, CharTest s, C_Result r) {
            super("EvbelixThread_APICheck_actor2");
            this.t = t;
            this.s = s;
            this.r = r;
        }

        @Override
        public void internalRun() {
            s.actor2(r);
        }

        @Override
        public void purge() {
            t = null;
            s = null;
            r = null;
        }
    }

    private void evbelix_sanityCheck_API(Counter<C_Result> cnt) throws Throwable {
        CharTest s = new CharTest();
        C_Result r = new C_Result();

        Thread tA1 = new EvbelixThread_APICheck_actor1(null, s, r);
        Thread tA2 = new EvbelixThread_APICheck_actor2(null, s, r);
        tA1.start();
        tA2.start();
        tA1.join();
        if (((VoidThread)tA1).throwable() != null) {
            throw ((VoidThread)tA1).throwable();
        }
        ((VoidThread)tA1).purge();
        tA2.join();
        if (((VoidThread)tA2).throwable() != null) {
            throw ((VoidThread)tA2).throwable();
        }
        ((VoidThread)tA2).purge();
        cnt.record(r, 1);
    }

    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
        CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor1(CharTest[] ss, C_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor1(CharTest[] ss, C_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                CharTest s = ss[i];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
        CharTest[] ss;
        C_Result[] rs;
        int size;

        public EvbelixThread_ResourceCheck_actor2(CharTest[] ss, C_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
        }

        @Override
        public long internalRun() {
            long startBytes = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long endBytes = AllocProfileSupport.getAllocatedBytes();
            return endBytes - startBytes;
        }

        private void evbelix_check_actor2(CharTest[] ss, C_Result[] rs, int size) {
            for (int i = 0; i < size; i++) {
                CharTest s = ss[i];
                C_Result r = rs[i];
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
        }
    }

    private static class TestResourceEstimator implements ResourceEstimator {
        final Counter<C_Result> cnt;

        public TestResourceEstimator(Counter<C_Result> cnt) {
            this.cnt = cnt;
        }

        @Override
        public void runWith(int strides, long[] res) {
            long startTime = System.nanoTime();
            long startBytes = AllocProfileSupport.getAllocatedBytes();

            CharTest[] ss = new CharTest[strides];
            C_Result[] rs = new C_Result[strides];

            for (int index = 0; index < strides; index++) {
                CharTest s = new CharTest();
                C_Result r = new C_Result();
                ss[index] = s;
                rs[index] = r;
            }

            LongThread t_actor1 = new EvbelixThread_ResourceCheck_actor1(ss, rs, strides);
            LongThread t_actor2 = new EvbelixThread_ResourceCheck_actor2(ss, rs, strides);
            t_actor1.start();
            t_actor2.start();
            try {
                t_actor1.join();
                res[0] += t_actor1.result();
                t_actor1.purge();
            } catch (InterruptedException e) {
                // do nothing
            }
            try {
                t_actor2.join();
                res[0] += t_actor2.result();
                t_actor2.purge();
            } catch (InterruptedException e) {
                // do nothing
            }

            for (int index = 0; index < strides; index++) {
                C_Result r = rs[index];
                cnt.record(r, 1);
            }

            long endTime = System.nanoTime();
            long endBytes = AllocProfileSupport.getAllocatedBytes();

            res[0] += endBytes - startBytes;
            res[1] += endTime - startTime;
        }
    }

    private void evbelix_sanityCheck_Resource(Counter<C_Result> cnt) throws Throwable {
        config.adjustStrideCount(new TestResourceEstimator(cnt));
    }

    @Override
    public ArrayList<CounterThread<C_Result>> internalRun() {
        int totalSize = config.strideSize * config.strideCount;

        CharTest[] ss = new CharTest[totalSize];
        C_Result[] rs = new C_Result[totalSize];

        for (int index = 0; index < totalSize; index++) {
            ss[index] = new CharTest();
            rs[index] = new C_Result();
        }

        workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
        control.stopping = false;
        if (config.localAffinity) {
            try {
                AffinitySupport.tryBind();
            } catch (Exception e) {
                // do nothing
            }
        }

        ArrayList<CounterThread<C_Result>> threads = new ArrayList<>(2);
        threads.add(new EvbelixThread_actor1(ss, rs, null));
        threads.add(new EvbelixThread_actor2(ss, rs, null));

        for (CounterThread<C_Result> thread : threads) {
            thread.start();
        }

        if (config.time > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(config.time);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        control.stopping = true;

        return threads;
    }

    public static void evbelix_ni_consume_final(Counter<C_Result> cnt, CharTest[] ss, C_Result[] rs, CharTest s, int strides, int actor) {
        int beginStride = (strides * actor) / 2;
        int endStride   = (strides * (actor + 1)) / 2;
        for (int index = beginStride; index < endStride; index++) {
            C_Result r = rs[index];
            s = ss[index];
            cnt.record(r, 1);
        }
    }

    public static void evbelix_consume_reinit(Counter<C_Result> cnt, CharTest[] ss, C_Result[] rs, CharTest s, int strides, int actor) {
        int beginStride = (strides * actor) / 2;
        int endStride   = (strides * (actor + 1)) / 2;
        for (int index = beginStride; index < endStride; index++) {
            C_Result r = rs[index];
            s = ss[index];
            ss[index] = new CharTest();
            cnt.record(r, 1);
            r.r1 = '\u0000';
        }
    }

    public class EvbelixThread_actor1 extends CounterThread<C_Result> {
        CharTest[] ss;
        C_Result[] rs;
        CharTest s;

        public EvbelixThread_actor1(CharTest[] ss, C_Result[] rs, CharTest s) {
            super("EvbelixThread_actor1");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<C_Result> internalRun() {
            return evbelix_iteration_actor1();
        }

        private Counter<C_Result> evbelix_iteration_actor1() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<C_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[0]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int currentTicks = 0;
                for (int index = 0; index < totalSize; index += strideSize) {
                    evbelix_stride_actor1(index, index + strideSize);
                    currentTicks += 2;
                    sync.awaitCheckpoint(currentTicks);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 0);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 0);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor1(int beginStride, int endStride) {
            CharTest[] ss = this.ss;
            C_Result[] rs = this.rs;
            for (int index = beginStride; index < endStride; index++) {
                CharTest s = ss[index];
                s.actor1();
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

    public class EvbelixThread_actor2 extends CounterThread<C_Result> {
        CharTest[] ss;
        C_Result[] rs;
        CharTest s;

        public EvbelixThread_actor2(CharTest[] ss, C_Result[] rs, CharTest s) {
            super("EvbelixThread_actor2");
            this.ss = ss;
            this.rs = rs;
            this.s = s;
        }

        @Override
        public Counter<C_Result> internalRun() {
            return evbelix_iteration_actor2();
        }

        private Counter<C_Result> evbelix_iteration_actor2() {
            final int totalSize = config.strideSize * config.strideCount;
            final int strideSize = config.strideSize;
            final Counter<C_Result> cnt = new Counter<>();

            if (config.localAffinity) {
                AffinitySupport.bind(config.localAffinityMap[1]);
            }

            while (true) {
                final WorkerSync sync = workerSync;
                int currentTicks = 0;
                for (int index = 0; index < totalSize; index += strideSize) {
                    evbelix_stride_actor2(index, index + strideSize);
                    currentTicks += 2;
                    sync.awaitCheckpoint(currentTicks);
                }
                if (sync.stopping) {
                    evbelix_ni_consume_final(cnt, ss, rs, null, totalSize, 1);
                    break;
                }
                evbelix_consume_reinit(cnt, ss, rs, null, totalSize, 1);
                if (sync.tryStartUpdate()) {
                    workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
                }
                sync.postUpdate();
            }
            return cnt;
        }

        private void evbelix_stride_actor2(int beginStride, int endStride) {
            CharTest[] ss = this.ss;
            C_Result[] rs = this.rs;
            for (int index = beginStride; index < endStride; index++) {
                CharTest s = ss[index];
                C_Result r = rs[index];
                int ticket = r.evbelix_trap;
                s.actor2(r);
            }
        }

        @Override
        public void purge() {
            ss = null;
            rs = null;
            s = null;
        }
    }

}
