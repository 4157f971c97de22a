/*
 * Two @State variants of a one-slot buffer, with producer1, producer2 and consumer actors writing
 * r1, r2 and r3 of an III_Result. The first variant checks and fills a volatile slot in two
 * unlocked steps. The second does every slot access under one ReentrantLock. Both share the
 * outcome table except for "1, 1, 0", which the first allows and the second forbids.
 */
package org.openjdk.evbelix.samples.problems.classic;

import java.util.concurrent.locks.ReentrantLock;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.annotations.State;
import org.openjdk.evbelix.infra.results.III_Result;

/**
 * The producer-consumer problem: producers put items into a shared buffer, a consumer takes them
 * out, and no item may be lost or taken twice. Here the buffer has one slot (0 means empty), two
 * producers each offer one item (producer1 offers 1, producer2 offers 2) and one consumer polls
 * once. Nobody waits for the buffer: an offer into a full slot fails, a poll of an empty slot
 * gets 0. So every run ends, and the results tell what happened: r1 and r2 are 1 when that
 * producer's offer succeeded and 0 when it found the slot full, r3 is the item the consumer took.
 *
 * <p>With a correct buffer each offer and each poll takes effect at once, in some order, and the
 * six orders of the three give exactly six results. Both producers can only succeed when the
 * consumer took an item in between, so "1, 1, 0", two items put into one slot and none taken,
 * means an item was lost.
 */
public class Classic_02_ProducerConsumerProblem {

    /**
     * A volatile slot with check-then-act offers. With one producer this is correct: only the
     * producer fills the slot, only the consumer empties it. With two producers both may see the
     * slot empty, both fill it, and the second item overwrites the first. Volatile makes each
     * read and write visible, but the check and the put are still two steps that another
     * producer can come between.
     */
    @EvbeLixTest
    @Outcome(id = {"1, 0, 0", "0, 1, 0"}, expect = Expect.ACCEPTABLE, desc = "The consumer came first and found nothing; one producer put its item, the other found the slot full.")
    @Outcome(id = {"1, 0, 1", "0, 1, 2"}, expect = Expect.ACCEPTABLE, desc = "One producer put its item, the consumer took it, the other producer found the slot full before that.")
    @Outcome(id = {"1, 1, 1", "1, 1, 2"}, expect = Expect.ACCEPTABLE, desc = "One producer put its item, the consumer took it, the other producer put its own.")
    @Outcome(id = "1, 1, 0", expect = Expect.ACCEPTABLE_INTERESTING, desc = "Both producers put into the one slot and nothing was taken: an item was lost. Allowed: the check and the put are not one atomic step.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "No order of the steps gives this.")
    @State
    public static class FlawedTwoProducersOneConsumer {
        // 0 is the empty marker and also the field's default, so each state starts empty.
        private volatile int slot;

        private int offer(int item) {
            // Check then act: another producer may fill the slot between this read and the write
            // below.
            if (slot == 0) {
                // Overwrites whatever is there: if producer2 also saw 0 and wrote 2 first, item 2
                // is gone.
                slot = item;
                return 1;
            }
            return 0;
        }

        @Actor
        public void producer1(III_Result r) {
            r.r1 = offer(1);
        }

        @Actor
        public void producer2(III_Result r) {
            r.r2 = offer(2);
        }

        @Actor
        public void consumer(III_Result r) {
            // Read once into a local, so the value tested, cleared and reported is the same one.
            int item = slot;
            if (item != 0) {
                slot = 0;
            }
            // Trace of "1, 1, 0": the consumer reads 0 first, then both producers read 0 and both
            // write, so r1 and r2 are 1 and r3 is 0.
            r.r3 = item;
        }
    }

    /**
     * The same buffer with every offer and poll under one lock: each takes effect as one step, so
     * only the six results of the six orders can be seen, and no item is lost.
     */
    @EvbeLixTest
    @Outcome(id = {"1, 0, 0", "0, 1, 0"}, expect = Expect.ACCEPTABLE, desc = "The consumer came first and found nothing; one producer put its item, the other found the slot full.")
    @Outcome(id = {"1, 0, 1", "0, 1, 2"}, expect = Expect.ACCEPTABLE, desc = "One producer put its item, the consumer took it, the other producer found the slot full before that.")
    @Outcome(id = {"1, 1, 1", "1, 1, 2"}, expect = Expect.ACCEPTABLE, desc = "One producer put its item, the consumer took it, the other producer put its own.")
    @Outcome(id = "1, 1, 0", expect = Expect.FORBIDDEN, desc = "Both producers put into the one slot and nothing was taken: an item was lost.")
    @Outcome(expect = Expect.FORBIDDEN, desc = "No order of the steps gives this.")
    @State
    public static class Lock {
        private final ReentrantLock lock = new ReentrantLock();
        // Plain, not volatile: every read and write of it happens under lock, which orders them.
        private int slot;

        private int offer(int item) {
            lock.lock();
            try {
                // Check and put sit in one locked section, so the second producer sees the first
                // one's item.
                if (slot == 0) {
                    slot = item;
                    return 1;
                }
                return 0;
            } finally {
                lock.unlock();
            }
        }

        @Actor
        public void producer1(III_Result r) {
            r.r1 = offer(1);
        }

        @Actor
        public void producer2(III_Result r) {
            r.r2 = offer(2);
        }

        @Actor
        public void consumer(III_Result r) {
            lock.lock();
            try {
                // Reported as read, 0 if empty.
                r.r3 = slot;
                // Cleared without a test: an empty slot stays 0 and a full one is emptied.
                slot = 0;
            } finally {
                lock.unlock();
            }
        }
    }

}
