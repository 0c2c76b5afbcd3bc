/*
 * Names each part of one layout by role: five containers, three image buttons, a title label and
 * image, and a checkbox; all start null.
 */
package com.linecorp.pion.promotion.model.layout;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class Layout {
    public Container window;
    public Checkbox showCheckbox;
    public Container root;
    public Container webView;
    public Container header;
    public Container footer;
    public ImageButton backButton;
    public ImageButton closeButton;
    public ImageButton goButton;
    public Label titleLabel;
    public Image titleImage;
}
