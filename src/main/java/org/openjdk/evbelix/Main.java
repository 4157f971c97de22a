/*
 * Parses command-line options into one shared ForkedTestConfig, scans every class-path directory
 * and jar for test classes paired by name with Runner classes, then runs each pair in turn in this
 * JVM. For each test, a fresh config copies the options and gets its own CPU map. The runner's
 * threads are joined and their counters merged, and grade then compares the merged counts with the
 * test's Outcome annotations. The exit status is 0 when every test passes, 1 when any test fails
 * or none match, and 2 for bad options.
 */
package org.openjdk.evbelix;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.openjdk.evbelix.annotations.Actor;
import org.openjdk.evbelix.annotations.Description;
import org.openjdk.evbelix.annotations.EvbeLixTest;
import org.openjdk.evbelix.annotations.Expect;
import org.openjdk.evbelix.annotations.Outcome;
import org.openjdk.evbelix.infra.runners.CounterThread;
import org.openjdk.evbelix.infra.runners.ForkedTestConfig;
import org.openjdk.evbelix.infra.runners.Runner;
import org.openjdk.evbelix.util.Counter;

/**
 * The start: finds the tests on the class path, runs each through its runner in this JVM, one
 * after another, and grades what each one saw against its outcomes.
 */
public final class Main {
    /**
     * Printed after any option error; the lines are joined with the platform line separator, so
     * each one prints on a line of its own.
     */
    private static final String USAGE = String.join(System.lineSeparator(),
            "Usage: java -jar evbelix.jar [options]",
            "  -t REGEX         run the tests whose fully qualified name contains a match (default: all)",
            "  -time MS         how long each test runs, in milliseconds (default: 100)",
            "  -spinStyle N     how workers wait for each other: 0 spin, 1 yield (default), 2 park",
            "  -affinity        bind each actor thread to a CPU of its own");

    /**
     * Holds static entry points only and is never instantiated.
     */
    private Main() {
    }

    public static void main(String[] args) {
        // run returns its status instead of exiting, so the same logic can be called with another
        // stream without ending the JVM.
        System.exit(run(args, System.out));
    }

    /** Runs the program with these options, printing to {@code out}; returns the exit status. */
    public static int run(String[] args, PrintStream out) {
        // The empty pattern finds a match in every name, so with no -t option every test runs.
        Pattern filter = Pattern.compile("");
        // The options fill this one object; runTest copies its fields into a fresh config for each
        // test.
        ForkedTestConfig defaults = new ForkedTestConfig();
        try {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "-t":
                        // Each value option takes the next argument through ++i; if none is left,
                        // the index is out of bounds and the catch below reports it.
                        filter = Pattern.compile(args[++i]);
                        break;
                    case "-time":
                        // A value that is not a number throws NumberFormatException, which the
                        // same catch handles.
                        defaults.time = Integer.parseInt(args[++i]);
                        break;
                    case "-spinStyle":
                        defaults.spinLoopStyle = Integer.parseInt(args[++i]);
                        break;
                    case "-affinity":
                        // A flag with no value, so the following argument is parsed as an option
                        // again.
                        defaults.localAffinity = true;
                        break;
                    default:
                        // Any other argument, a stray value included, stops the program with
                        // status 2 before any test runs.
                        out.println("Unknown option: " + args[i]);
                        out.println(USAGE);
                        return 2;
                }
            }
        } catch (RuntimeException e) {
            // Catches index errors, NumberFormatException and bad -t patterns alike; for example,
            // "-time" as the last argument prints this message and returns 2.
            out.println("Missing or bad option value: " + e.getMessage());
            out.println(USAGE);
            return 2;
        }

        // The tests come back sorted by class name, so the output order is the same from run to
        // run.
        Map<Class<?>, Class<?>> tests = findTests(filter);
        if (tests.isEmpty()) {
            // Returns 1 rather than 2, since the options themselves were valid.
            out.println("No test matches " + filter);
            return 1;
        }
        int passed = 0;
        int failed = 0;
        for (Map.Entry<Class<?>, Class<?>> test : tests.entrySet()) {
            // Tests run one after another; a failing or erroring test only adds to failed, and the
            // loop goes on.
            if (runTest(test.getKey(), test.getValue(), defaults, out)) {
                passed++;
            } else {
                failed++;
            }
        }
        out.println();
        out.println(passed + " passed, " + failed + " failed");
        return failed == 0 ? 0 : 1;
    }

    /**
     * Every test class on the class path whose name the filter matches, with its runner: test
     * {@code pkg.Outer$Inner} is run by the runner {@code pkg.Outer_Inner_<suffix>}.
     */
    static Map<Class<?>, Class<?>> findTests(Pattern filter) {
        // A sorted set drops names that appear in more than one class-path entry.
        TreeSet<String> names = new TreeSet<>();
        // Only the entries of java.class.path are scanned; each entry may be a directory or a jar.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            names.addAll(classNames(Path.of(entry)));
        }
        Map<String, List<String>> runnersByTest = new TreeMap<>();
        for (String name : names) {
            // A name with an underscore after its first character becomes a runner candidate,
            // keyed by the text before the last underscore: a.Foo_Bar_X is filed under a.Foo_Bar.
            int cut = name.lastIndexOf('_');
            // Names containing $ are never runner candidates.
            if (cut > 0 && name.indexOf('$') < 0) {
                runnersByTest.computeIfAbsent(name.substring(0, cut), k -> new ArrayList<>()).add(name);
            }
        }
        // Keyed by class name, because Class is not Comparable.
        Map<Class<?>, Class<?>> tests = new TreeMap<>((a, b) -> a.getName().compareTo(b.getName()));
        for (String name : names) {
            // A test finds its runners by turning $ into _, so a.Outer$Inner looks up the key
            // a.Outer_Inner and finds a.Outer_Inner_X.
            List<String> runners = runnersByTest.get(name.replace('$', '_'));
            // The filter is checked before loading, so classes that do not match are never loaded;
            // find() lets the pattern match any part of the name.
            if (runners == null || !filter.matcher(name).find()) {
                continue;
            }
            // The class is loaded without running static initializers; a name that cannot be
            // loaded ends the whole scan with an exception.
            Class<?> test = load(name);
            if (!test.isAnnotationPresent(EvbeLixTest.class)) {
                continue;
            }
            for (String runner : runners) {
                Class<?> runnerClass = load(runner);
                // A candidate that is not a Runner, such as an ordinary class with an underscore
                // in its name, is skipped; when several candidates fit, the last in name order
                // replaces the earlier ones in the map.
                if (Runner.class.isAssignableFrom(runnerClass)) {
                    tests.put(test, runnerClass);
                }
            }
        }
        return tests;
    }

    /**
     * Returns the dotted class names inside one class-path entry; an entry that is neither a
     * directory nor a file, such as a missing path, gives an empty list.
     */
    private static List<String> classNames(Path entry) {
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(entry)) {
                // The walk stream holds open directory handles, so try-with-resources closes it.
                try (Stream<Path> files = Files.walk(entry)) {
                    // Paths are made relative to the entry root and use / on every platform, so
                    // directory and jar names share one conversion: a/b/C.class becomes a.b.C.
                    files.map(f -> entry.relativize(f).toString().replace(File.separatorChar, '/'))
                            .forEach(f -> addClassName(names, f));
                }
            } else if (Files.isRegularFile(entry)) {
                try (JarFile jar = new JarFile(entry.toFile())) {
                    jar.stream().forEach(e -> addClassName(names, e.getName()));
                }
            }
        } catch (IOException e) {
            // run does not catch this, so an unreadable jar or directory ends the program.
            throw new UncheckedIOException(e);
        }
        return names;
    }

    private static void addClassName(List<String> names, String file) {
        // Skips files that are not class files, and names with a hyphen, which cannot be Java
        // class names, such as module-info.class and package-info.class.
        if (file.endsWith(".class") && !file.contains("-")) {
            names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
        }
    }

    private static Class<?> load(String name) {
        try {
            // Passing false defers the static initializers of scanned classes until their first
            // active use.
            return Class.forName(name, false, Main.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one test and prints its results; true when it passed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static boolean runTest(Class<?> test, Class<?> runnerClass, ForkedTestConfig defaults, PrintStream out) {
        out.println();
        out.println(test.getName());
        Description description = test.getAnnotation(Description.class);
        if (description != null) {
            out.println("  " + description.value());
        }
        // A fresh config for each test keeps the per-test affinity map out of the shared defaults;
        // only time, spin style and the affinity flag are copied from them.
        ForkedTestConfig config = new ForkedTestConfig();
        config.time = defaults.time;
        config.spinLoopStyle = defaults.spinLoopStyle;
        config.localAffinity = defaults.localAffinity;
        config.localAffinityMap = affinityMap(test);
        Counter<Object> results = new Counter<>();
        try {
            // The runner needs a public constructor taking one ForkedTestConfig; if there is none,
            // this throws and the test counts as an error.
            Runner runner = (Runner) runnerClass.getConstructor(ForkedTestConfig.class).newInstance(config);
            // A sanity pass with a throwaway counter comes before internalRun; anything it counts
            // is discarded, and if it throws, the test errors before the main run.
            runner.sanityCheck(new Counter<>());
            ArrayList<CounterThread<Object>> threads = runner.internalRun();
            // Threads are joined in list order; the first thread that ended with a throwable makes
            // the test an error, and no results are graded.
            for (CounterThread<Object> thread : threads) {
                thread.join();
                if (thread.throwable() != null) {
                    throw thread.throwable();
                }
                results.merge(thread.result());
            }
        } catch (Throwable t) {
            // Any Throwable, including Errors raised by the test or by reflection, prints one
            // ERROR line, and the test counts as failed without grading.
            out.println("  ERROR: " + t);
            return false;
        }
        return grade(test, results, out);
    }

    /** One CPU per actor, in turn over the CPUs this JVM may use. */
    private static int[] affinityMap(Class<?> test) {
        // Counts only the methods declared on the test class itself, not inherited ones.
        int actors = 0;
        for (Method m : test.getDeclaredMethods()) {
            if (m.isAnnotationPresent(Actor.class)) {
                actors++;
            }
        }
        int cpus = Runtime.getRuntime().availableProcessors();
        // The map has at least one slot even when there are no actors; with 3 actors on 2 CPUs it
        // is {0, 1, 0}.
        int[] map = new int[Math.max(actors, 1)];
        for (int i = 0; i < map.length; i++) {
            map[i] = i % cpus;
        }
        return map;
    }

    /**
     * Prints each observed result with its count, grade and description; true when none of them
     * is forbidden or unmatched.
     */
    static boolean grade(Class<?> test, Counter<?> results, PrintStream out) {
        // getAnnotationsByType returns a single @Outcome as well as those held in an Outcomes
        // container.
        Outcome[] outcomes = test.getAnnotationsByType(Outcome.class);
        boolean passed = true;
        // Copied into a TreeMap so the results print in text order; for example, "0, 1" prints
        // before "1, 0".
        for (Map.Entry<String, Long> result : new TreeMap<>(results.counts()).entrySet()) {
            Outcome outcome = outcomeOf(outcomes, result.getKey());
            String grade;
            if (outcome == null) {
                grade = "UNMATCHED";
            } else if (outcome.expect() == Expect.ACCEPTABLE_INTERESTING) {
                grade = "INTERESTING";
            } else {
                grade = outcome.expect().name();
            }
            // Only an unmatched or FORBIDDEN result fails the test, so a test with no results at
            // all passes.
            if (outcome == null || outcome.expect() == Expect.FORBIDDEN) {
                passed = false;
            }
            // The columns are the result text padded to 24, the count with grouping in 14 (12345
            // prints as 12,345), the grade padded to 11, then the description.
            out.printf("  %-24s %,14d  %-11s %s%n", result.getKey(), result.getValue(), grade,
                    outcome == null ? "No outcome names this result." : outcome.desc());
        }
        out.println(passed ? "  PASSED" : "  FAILED");
        return passed;
    }

    /** The outcome whose id is this text; else the first outcome with no id; else null. */
    private static Outcome outcomeOf(Outcome[] outcomes, String text) {
        // A match by id beats any catch-all, even one listed earlier: with outcomes [no id,
        // ACCEPTABLE] and [id "1, 0", FORBIDDEN], "1, 0" gets FORBIDDEN and "0, 0" gets
        // ACCEPTABLE.
        Outcome fallback = null;
        for (Outcome outcome : outcomes) {
            // Only the first outcome without an id is kept, so later ones never apply.
            if (outcome.id().length == 0 && fallback == null) {
                fallback = outcome;
            }
            for (String id : outcome.id()) {
                if (id.equals(text)) {
                    return outcome;
                }
            }
        }
        return fallback;
    }
}
