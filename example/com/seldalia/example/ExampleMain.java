/*
 * Command-line entry for the example. An optional link is passed on as a system property, and
 * JUnitCore runs the single session class. Failure traces go to standard error, and the process
 * exits with 0 on success or 1 otherwise.
 */
package com.seldalia.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example: runs ExampleSession inside Robolectric's Android sandbox (the only way in is
 * through JUnit) and exits with its outcome, since the sandbox's main thread never ends by itself.
 * An optional first argument is the link the game is opened from.
 */
public class ExampleMain {

    public static void main(String[] args) {
        if (args.length > 0) {
            // The sandbox loads the session's classes anew, so the link goes over as a system property.
            System.setProperty(ExampleSession.LINK_PROPERTY, args[0]);
        }
        // Blocks until the session's run test ends, which happens when standard input reaches end
        // of file.
        Result result = new JUnitCore().run(ExampleSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
