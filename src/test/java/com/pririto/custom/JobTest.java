package com.pririto.custom;

import com.pririto.host.Driver;
import com.pririto.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A job test runs the app from its start, as a person would, against the stub server started
 * for the test class (the setting server.url points the app at it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected static StubServer server;
    protected final Driver app = new Driver();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty("server.url", server.baseUrl());
    }

    /** Allows what the app asks for, as a person does: its own question first (确定), then the system's dialog (允许). */
    protected void allow() throws Exception {
        if (app.screen().contains("提供服务时需要申请以下权限")) app.tap("确定");
        if (app.systemScreen() != null) app.tap("允许");
    }

    /** Scrolls the list LIST (#id) down until TEXT shows. */
    protected void scrollTo(String list, String text) throws Exception {
        for (int i = 0; i < 30 && !app.screen().contains(text); i++) app.scroll("down", list);
    }

    /** Presses back until the screen of this class is left: as on a device, each back first takes one of its panels away. */
    protected void leave(Class<?> screen) throws Exception {
        for (int i = 0; i < 4 && screen.isInstance(app.activity()); i++) app.back();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("server.url");
    }
}
