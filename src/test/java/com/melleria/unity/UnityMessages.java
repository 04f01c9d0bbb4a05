/*
 * Points System.out at a buffer for the span of one test and picks out the lines carrying the
 * game-message prefix. all decodes the whole buffer again on every call, so it always returns
 * every message since before, in order, and last builds on it. Nothing printed in between reaches
 * the console.
 */
package com.melleria.unity;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Catches the messages that the game receives, as the Unity stand-in prints them. */
public class UnityMessages extends ExternalResource {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Override
    protected void before() {
        stdout = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    @Override
    protected void after() {
        System.setOut(stdout);
    }

    /** Each message as "Method json", in the order sent. */
    public List<String> all() {
        List<String> messages = new ArrayList<>();
        for (String line : printed.toString(StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("Unity PGameSDKManager.")) {
                messages.add(line.substring("Unity PGameSDKManager.".length()));
            }
        }
        return messages;
    }

    /** The JSON of the last message sent to that method, or null. */
    public String last(String method) {
        String json = null;
        for (String message : all()) {
            if (message.startsWith(method + " ")) {
                // A later match overwrites an earlier one, so the last wins. Requiring the space
                // stops "OnLogin" from matching "OnLoginCallback".
                json = message.substring(method.length() + 1);
            }
        }
        return json;
    }
}
