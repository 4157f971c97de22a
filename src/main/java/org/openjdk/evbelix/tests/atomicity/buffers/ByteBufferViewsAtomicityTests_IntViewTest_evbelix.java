/*
 * Runs the two actors of ByteBufferViewsAtomicityTests.IntViewTest at the same time over shared
 * arrays of MyState and J_Result objects, and tallies each J_Result outcome in a Counter.
 * sanityCheck first runs one actor pair on a single state. It then has config.adjustStrideCount
 * time batches through TestResourceEstimator to size the strides. internalRun builds strideSize *
 * strideCount state/result pairs, starts one worker per actor, sleeps for config.time and sets
 * control.stopping. The workers walk the same indices stride by stride, meeting at WorkerSync
 * checkpoints, and after each full pass each worker records and resets its own half of the pairs.
 */
package org.openjdk.evbelix.tests.atomicity.buffers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.openjdk.evbelix.infra.results.J_Result;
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

public final class ByteBufferViewsAtomicityTests_IntViewTest_evbelix extends Runner<J_Result> {
  /**
   * Barrier for the current pass. Workers read it at the start of each pass, and the one that wins
   * tryStartUpdate replaces it, so it is volatile to make the new instance visible to the other
   * worker.
   */
  volatile WorkerSync workerSync;

  public ByteBufferViewsAtomicityTests_IntViewTest_evbelix(ForkedTestConfig config) {
    super(config);
  }

  @Override
  public void sanityCheck(Counter<J_Result> counter) throws Throwable {
    evbelix_sanityCheck_API(counter);
    evbelix_sanityCheck_Resource(counter);
  }
    /**
     * Calls actor1 once on the shared state; actor1 takes no result, so r is held only to be
     * cleared in purge.
     */
    private static class EvbelixThread_APICheck_actor1 extends VoidThread {

      ByteBufferViewsAtomicityTests.IntViewTest t;
      ByteBufferViewsAtomicityTests.MyState s;
      J_Result r;
            public EvbelixThread_APICheck_actor1(ByteBufferViewsAtomicityTests.IntViewTest t, ByteBufferViewsAtomicityTests.MyState s, J_Result r) {
        super("EvbelixThread_APICheck_actor1");
        this.t = t;
        this.s = s;
        this.r = r;
      }

      @Override
      public void internalRun() {
        t.actor1(s);
      }

          @Override
          public void purge() {
            t = null;
            s = null;
            r = null;
          }
        }
    private static class EvbelixThread_APICheck_actor2 extends VoidThread {

      ByteBufferViewsAtomicityTests.IntViewTest t;
      ByteBufferViewsAtomicityTests.MyState s;
      J_Result r;
            public EvbelixThread_APICheck_actor2(ByteBufferViewsAtomicityTests.IntViewTest t, ByteBufferViewsAtomicityTests.MyState s, J_Result r) {
        super("EvbelixThread_APICheck_actor2");
        this.t = t;
        this.s = s;
        this.r = r;
      }

      @Override
      public void internalRun() {
        t.actor2(s, r);
      }

          @Override
          public void purge() {
            t = null;
            s = null;
            r = null;
          }
        }
  /**
   * Both actors share one state and one result, and their threads start back to back so the calls
   * can overlap. actor1 is joined before actor2, and a throwable captured by either thread is
   * rethrown here before the result is recorded once.
   */
  private void evbelix_sanityCheck_API(Counter<J_Result> counter) throws Throwable {
    ByteBufferViewsAtomicityTests.MyState evbelix_s = new ByteBufferViewsAtomicityTests.MyState();
    J_Result evbelix_r = new J_Result();
    ByteBufferViewsAtomicityTests.IntViewTest evbelix_t = new ByteBufferViewsAtomicityTests.IntViewTest();
    VoidThread evbelix_a0 = new EvbelixThread_APICheck_actor1(evbelix_t, evbelix_s, evbelix_r);
    VoidThread evbelix_a1 = new EvbelixThread_APICheck_actor2(evbelix_t, evbelix_s, evbelix_r);
    evbelix_a0.start();
    evbelix_a1.start();
    evbelix_a0.join();
    if (evbelix_a0.throwable() != null) throw evbelix_a0.throwable();
    // Purging after the join drops the thread's references to the test objects.
    evbelix_a0.purge();
    evbelix_a1.join();
    if (evbelix_a1.throwable() != null) throw evbelix_a1.throwable();
    evbelix_a1.purge();
    counter.record(evbelix_r, 1L);
  }
    /**
     * Runs actor1 over the first size states on its own thread and returns the change in the
     * allocated-bytes reading across that loop.
     */
    private static class EvbelixThread_ResourceCheck_actor1 extends LongThread {
      ByteBufferViewsAtomicityTests.MyState[] ss;
      J_Result[] rs;
      int size;
          public EvbelixThread_ResourceCheck_actor1(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor1");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
          }

          @Override
          public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor1(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            // For example, readings of 1,000 and 1,640 make this thread report 640 bytes.
            return (a2 - a1);
          }

          private void evbelix_check_actor1(ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            // Each measuring thread builds its own test instance, so that object is counted in
            // this thread's allocation.
            ByteBufferViewsAtomicityTests.IntViewTest t = new ByteBufferViewsAtomicityTests.IntViewTest();
            for (int c = 0; c < size; c++) {
              t.actor1(ls[c]);
            }
          }

          @Override
          public void purge() {
            ss = null;
            rs = null;
          }
        }
    /**
     * Same measurement for actor2, which fills lr[c] for the state at the same index c.
     */
    private static class EvbelixThread_ResourceCheck_actor2 extends LongThread {
      ByteBufferViewsAtomicityTests.MyState[] ss;
      J_Result[] rs;
      int size;
          public EvbelixThread_ResourceCheck_actor2(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs, int size) {
            super("EvbelixThread_ResourceCheck_actor2");
            this.ss = ss;
            this.rs = rs;
            this.size = size;
          }

          @Override
          public long internalRun() {
            long a1 = AllocProfileSupport.getAllocatedBytes();
            evbelix_check_actor2(ss, rs, size);
            long a2 = AllocProfileSupport.getAllocatedBytes();
            return (a2 - a1);
          }

          /**
           * Pairs ls[c] with lr[c], so both arrays must hold at least size entries.
           */
          private void evbelix_check_actor2(ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr, int size) {
            ByteBufferViewsAtomicityTests.IntViewTest t = new ByteBufferViewsAtomicityTests.IntViewTest();
            for (int c = 0; c < size; c++) {
              t.actor2(ls[c], lr[c]);
            }
          }

          @Override
          public void purge() {
            ss = null;
            rs = null;
          }
        }
    /**
     * Passed to config.adjustStrideCount. Each runWith call runs one batch of size pairs and adds
     * bytes to cnts[0] and elapsed nanoseconds to cnts[1].
     */
    private static class TestResourceEstimator implements ResourceEstimator {
      final Counter<J_Result> counter;
          public TestResourceEstimator(Counter<J_Result> counter) {
            this.counter = counter;
          }

          @Override
          public void runWith(int size, long[] cnts) {
            // Time and allocation are read around the whole batch, including array setup, thread
            // startup and result recording.
            long time1 = System.nanoTime();
            long alloc1 = AllocProfileSupport.getAllocatedBytes();
            ByteBufferViewsAtomicityTests.MyState[] ls = new ByteBufferViewsAtomicityTests.MyState[size];
            J_Result[] lr = new J_Result[size];
            ByteBufferViewsAtomicityTests.IntViewTest evbelix_t = new ByteBufferViewsAtomicityTests.IntViewTest();
            // Every index gets its own fresh state and result before either thread starts.
            for (int c = 0; c < size; c++) {
              ByteBufferViewsAtomicityTests.MyState evbelix_s = new ByteBufferViewsAtomicityTests.MyState();
              J_Result evbelix_r = new J_Result();
              lr[c] = evbelix_r;
              ls[c] = evbelix_s;
            }
            LongThread a0 = new EvbelixThread_ResourceCheck_actor1(ls, lr, size);
            LongThread a1 = new EvbelixThread_ResourceCheck_actor2(ls, lr, size);
            a0.start();
            a1.start();
            // If the join is interrupted, that thread's bytes are not added and it is not purged,
            // but the batch still records its results.
            try {
                    a0.join();
                    cnts[0] += a0.result();
                    a0.purge();
                  } catch (InterruptedException e) {
                    // continue
                  }
            try {
                    a1.join();
                    cnts[0] += a1.result();
                    a1.purge();
                  } catch (InterruptedException e) {
                    // continue
                  }
            // Recording waits until after both joins, so no result is still being written by
            // actor2.
            for (int c = 0; c < size; c++) {
              counter.record(lr[c], 1L);
            }
            long time2 = System.nanoTime();
            long alloc2 = AllocProfileSupport.getAllocatedBytes();
            // The outer difference is added on top of both threads' own reported bytes.
            cnts[0] += (alloc2 - alloc1);
            cnts[1] += (time2 - time1);
          }
        }
  private void evbelix_sanityCheck_Resource(Counter<J_Result> counter) throws Throwable {
    config.adjustStrideCount(new TestResourceEstimator(counter));
  }
  
        @Override
	public ArrayList<CounterThread<J_Result>> internalRun() {
		final ByteBufferViewsAtomicityTests.IntViewTest test = new ByteBufferViewsAtomicityTests.IntViewTest();
		// For example, strideSize 100 and strideCount 10 give 1,000 pairs, indexed 0 to 999.
		final int len = config.strideSize * config.strideCount;
		final ByteBufferViewsAtomicityTests.MyState[] ls = new ByteBufferViewsAtomicityTests.MyState[len];
		final J_Result[] lr = new J_Result[len];
		for (int c = 0; c < len; c++) {
			ls[c] = new ByteBufferViewsAtomicityTests.MyState();
			lr[c] = new J_Result();
		}
		// This first barrier is built with stopping false, so the first pass never ends the run.
		workerSync = new WorkerSync(false, 2, config.spinLoopStyle);
		control.stopping = false;
		// If tryBind throws, the run continues without binding.
		if (config.localAffinity) {
			try {
				AffinitySupport.tryBind();
			} catch (Exception t) {
				// continue
			}
		}
		ArrayList<CounterThread<J_Result>> threads = new ArrayList<CounterThread<J_Result>>(2);
		threads.add(new EvbelixThread_actor1(ls, lr, test));
		threads.add(new EvbelixThread_actor2(ls, lr, test));
		for (CounterThread<J_Result> t : threads) {
			t.start();
		}
		// The first barrier has stopping false. A worker that finishes a pass after
		// control.stopping is set builds the next barrier with true, so each worker ends after at
		// least two passes. With time 0 or below, stopping is set at once. The threads are
		// returned while still running.
		if (config.time > 0) {
			try {
				TimeUnit.MILLISECONDS.sleep(config.time);
			} catch (InterruptedException e) {
				// continue
			}
		}
		control.stopping = true;
		return threads;
	}
	/**
	 * Handles the final pass and records without resetting. Worker a takes indices from a*len/2 up
	 * to (a+1)*len/2. For len 5, worker 0 gets 0 and 1, and worker 1 gets 2 to 4, so the halves
	 * never overlap.
	 */
	public static void evbelix_ni_consume_final(Counter<J_Result> cnt, ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr,
			ByteBufferViewsAtomicityTests.IntViewTest test, int len, int a) {
		final int left = a * len / 2;
		final int right = (a + 1) * len / 2;
		for (int c = left; c < right; c++) {
			J_Result r = lr[c];
			ByteBufferViewsAtomicityTests.MyState s = ls[c];
			cnt.record(r, 1L);
		}
	}
	/**
	 * Uses the same halving as evbelix_ni_consume_final, so each worker resets only its own
	 * indices.
	 */
	public static void evbelix_consume_reinit(Counter<J_Result> cnt, ByteBufferViewsAtomicityTests.MyState[] ls, J_Result[] lr,
			ByteBufferViewsAtomicityTests.IntViewTest test, int len, int a) {
		final int left = a * len / 2;
		final int right = (a + 1) * len / 2;
		for (int c = left; c < right; c++) {
			J_Result r = lr[c];
			ByteBufferViewsAtomicityTests.MyState s = ls[c];
			// Replaces the state with a new MyState so the next pass starts from a fresh object.
			ls[c] = new ByteBufferViewsAtomicityTests.MyState();
			// Recording happens before r1 is zeroed, so the outcome of this pass is what gets
			// counted.
			cnt.record(r, 1L);
			r.r1 = 0L;
		}
	}
	/**
	 * This inner class is not static because it reads config, control and workerSync from the
	 * enclosing runner.
	 */
	public class EvbelixThread_actor1 extends CounterThread<J_Result> {
		ByteBufferViewsAtomicityTests.MyState[] ss;
		J_Result[] rs;
		ByteBufferViewsAtomicityTests.IntViewTest test;

		public EvbelixThread_actor1(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs,
				ByteBufferViewsAtomicityTests.IntViewTest test) {
			super("EvbelixThread_actor1");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<J_Result> internalRun() {
			return evbelix_iteration_actor1();
		}
		private Counter<J_Result> evbelix_iteration_actor1() {
			int len = config.strideSize * config.strideCount;
			int stride = config.strideSize;
			Counter<J_Result> counter = new Counter<J_Result>();
			if (config.localAffinity) {
				// Bound to the first affinity map entry; actor2 uses the second.
				AffinitySupport.bind(config.localAffinityMap[0]);
			}
			while(true) {
				// Taking a local copy keeps one barrier for the whole pass, even if the other
				// worker replaces the field.
				WorkerSync sync = workerSync;
				int check = 0;
				for (int start = 0; start < len; start += stride) {
					evbelix_stride_actor1(start, start + stride);
					// The checkpoint target grows by 2 per stride, so after the third stride it is
					// 6.
					check += 2;
					sync.awaitCheckpoint(check);
				}
				// The decision comes from the pass's own barrier, so both workers make it on the
				// same pass.
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, test, len, 0);
					return counter;
				}
				evbelix_consume_reinit(counter, ss, rs, test, len, 0);
				// Only the worker that wins tryStartUpdate builds the next barrier, and it carries
				// the current control.stopping value. Both workers then call postUpdate on the old
				// barrier.
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}
		/**
		 * Applies actor1 to every state in the half-open range [start, end).
		 */
		private void evbelix_stride_actor1(int start, int end) {
			final ByteBufferViewsAtomicityTests.IntViewTest lt = test;
			final ByteBufferViewsAtomicityTests.MyState[] ls = ss;
			final J_Result[] lr = rs;
			for (int c = start; c < end; c++) {
				ByteBufferViewsAtomicityTests.MyState s = ls[c];
				lt.actor1(s);
			}
		}

          @Override
          public void purge() {
            ss = null;
            rs = null;
            test = null;
          }
        }

	/**
	 * Same pass and barrier loop as actor1, bound to the second affinity map entry and consuming
	 * the second half of the pairs.
	 */
	public class EvbelixThread_actor2 extends CounterThread<J_Result> {
		ByteBufferViewsAtomicityTests.MyState[] ss;
		J_Result[] rs;
		ByteBufferViewsAtomicityTests.IntViewTest test;

		public EvbelixThread_actor2(ByteBufferViewsAtomicityTests.MyState[] ss, J_Result[] rs,
				ByteBufferViewsAtomicityTests.IntViewTest test) {
			super("EvbelixThread_actor2");
			this.ss = ss;
			this.rs = rs;
			this.test = test;
		}

		@Override
		public Counter<J_Result> internalRun() {
			return evbelix_iteration_actor2();
		}
		private Counter<J_Result> evbelix_iteration_actor2() {
			int len = config.strideSize * config.strideCount;
			int stride = config.strideSize;
			Counter<J_Result> counter = new Counter<J_Result>();
			if (config.localAffinity) {
				AffinitySupport.bind(config.localAffinityMap[1]);
			}
			while(true) {
				WorkerSync sync = workerSync;
				int check = 0;
				for (int start = 0; start < len; start += stride) {
					evbelix_stride_actor2(start, start + stride);
					check += 2;
					sync.awaitCheckpoint(check);
				}
				if (sync.stopping) {
					evbelix_ni_consume_final(counter, ss, rs, test, len, 1);
					return counter;
				}
				evbelix_consume_reinit(counter, ss, rs, test, len, 1);
				if (sync.tryStartUpdate()) {
					workerSync = new WorkerSync(control.stopping, 2, config.spinLoopStyle);
				}
				sync.postUpdate();
			}
		}
		/**
		 * Applies actor2 to each index in [start, end), pairing the state and result at the same
		 * index.
		 */
		private void evbelix_stride_actor2(int start, int end) {
			final ByteBufferViewsAtomicityTests.IntViewTest lt = test;
			final ByteBufferViewsAtomicityTests.MyState[] ls = ss;
			final J_Result[] lr = rs;
			for (int c = start; c < end; c++) {
				ByteBufferViewsAtomicityTests.MyState s = ls[c];
				J_Result r = lr[c];
				int trap_r = r.evbelix_trap;
				lt.actor2(s, r);
			}
		}

          @Override
          public void purge() {
            ss = null;
            rs = null;
            test = null;
          }
        }
}
