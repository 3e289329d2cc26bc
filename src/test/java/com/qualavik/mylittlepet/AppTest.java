package com.qualavik.mylittlepet;

import gameserver.GameServer;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * What the app's tests share: the game-server stand-in, started for the test class, and the test's Android system
 * (AppHost), whose process ends after each test: its screens and services go, since the app's singletons outlive a
 * test under Robolectric. A test class's own clean-ups run before that end.
 */
public abstract class AppTest {
    protected static GameServer server;
    protected final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws IOException {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void endProcess() {
        host.close();
    }
}
