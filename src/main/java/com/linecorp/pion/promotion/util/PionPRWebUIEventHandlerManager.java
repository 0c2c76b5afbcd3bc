package com.linecorp.pion.promotion.util;

import com.linecorp.pion.promotion.channel.WebUIEventHandler;

/**
 * Holds the game's WebUIEventHandler, which the promotion screen asks for its dialogs; without one
 * it shows its own.
 */
public class PionPRWebUIEventHandlerManager {
    private static WebUIEventHandler handler;

    public static void setHandler(WebUIEventHandler webUIEventHandler) {
        handler = webUIEventHandler;
    }

    public static WebUIEventHandler getHandler() {
        return handler;
    }
}
