package com.fenvatra.app;

import android.view.View;
import android.view.WindowManager;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Holds the activity's window and the engine's messenger for the bubble window while the engine
 * is configured. close() lets go of them and may be called more than once.
 */
public final class BubbleWindowController {
    private View decorView;
    private WindowManager windowManager;
    private BinaryMessenger messenger;

    public BubbleWindowController(View decorView, WindowManager windowManager, BinaryMessenger messenger) {
        this.decorView = decorView;
        this.windowManager = windowManager;
        this.messenger = messenger;
    }

    public void close() {
        decorView = null;
        windowManager = null;
        messenger = null;
    }
}
