package com.linecorp.pion.promotion.model;

import com.linecorp.pion.promotion.model.layout.Layout;

/**
 * The layout of the POSTER frame.
 */
public class Poster extends Layout {
}
