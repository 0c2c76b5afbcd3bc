package com.linecorp.pion.promotion.ui;

/**
 * A layout drawn with rounded corners and a border; both sizes are in dp.
 */
public interface CustomLayout {
    void setBorder(String color, int width);
    void setCornerRadius(int radius);
}
