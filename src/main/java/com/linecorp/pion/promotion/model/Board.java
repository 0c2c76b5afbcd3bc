package com.linecorp.pion.promotion.model;

import com.linecorp.pion.promotion.model.layout.Layout;

/**
 * The layout of the BOARD frame.
 */
public class Board extends Layout {
}
