package org.openjdk.evbelix.annotations;

/**
 * How an observed result is graded.
 */
public enum Expect {
    /** The result is allowed. */
    ACCEPTABLE,
    /** The result is allowed, but worth a look. */
    ACCEPTABLE_INTERESTING,
    /** The result must never be seen: the test fails. */
    FORBIDDEN,
}
