package com.fenvatra.app;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Numbers the engines MainActivity configures. The engine registered last is the only current
 * one, so calls that still arrive from an older engine can be answered false. The generation goes
 * with every intent to the bubble service, which drops commands of another generation.
 */
public final class EngineGenerations {
    private static FlutterEngine currentEngine;
    private static int generation;

    private EngineGenerations() {}

    /**
     * Opens a new generation for the engine. A bubble service that is running is started again
     * through the callback, so that it goes on under the new generation.
     */
    public static void register(FlutterEngine engine, Runnable bubbleServiceCallback) {
        synchronized (EngineGenerations.class) {
            currentEngine = engine;
            generation++;
        }
        if (MsgBubbleService.isRunning()) bubbleServiceCallback.run();
    }

    public static synchronized boolean isCurrent(FlutterEngine engine) {
        return engine != null && engine == currentEngine;
    }

    public static synchronized int current() {
        return generation;
    }
}
