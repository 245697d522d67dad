/*
 * Runs AppServer.start before each Robolectric test's application state is set up.
 */
package com.nortator.shuidilist;

import com.nortator.shuidilist.server.AppServer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.IOException;

/**
 * Starts the app-server stand-in before every Robolectric test sets up its application, so that
 * ApiConfig, whenever a test first loads it, points at the stand-in.
 */
public class SessionServerPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            AppServer.start();
        } catch (IOException e) {
            // The interface method declares no checked exceptions, so a failed start is rethrown
            // unchecked and setup stops.
            throw new IllegalStateException(e);
        }
    }
}
