package com.seldalia.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example: runs ExampleSession inside Robolectric's Android sandbox (the only way in is
 * through JUnit) and exits with its outcome, since the sandbox's main thread never ends by itself.
 */
public class ExampleMain {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
