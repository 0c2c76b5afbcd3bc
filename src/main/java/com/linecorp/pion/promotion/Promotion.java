package com.linecorp.pion.promotion;

/**
 * The SDK's shared enums: the server phase, the screen orientation, and the frame and template
 * types a promotion is shown with.
 */
public class Promotion {
    public enum Phase {
        ALPHA, BETA, REAL
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public enum FrameType {
        BOARD, POSTER, FULL_BOARD
    }

    /**
     * A BANNER_LIST template is shown on a board; any other template on a poster.
     */
    public enum TemplateType {
        BANNER_LIST
    }
}
