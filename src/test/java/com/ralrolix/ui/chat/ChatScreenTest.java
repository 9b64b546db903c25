package com.ralrolix.ui.chat;

import org.junit.After;
import org.junit.Before;

/** Base of the chat screen tests: a fresh ChatScreen (server, login) around each test. */
abstract class ChatScreenTest {
    ChatScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new ChatScreen();
    }

    @After
    public void tearDown() {
        screen.stop();
    }
}
