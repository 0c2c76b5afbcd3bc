/*
 * A text element: the text itself with its size, color and style, on Component's box settings.
 */
package com.linecorp.pion.promotion.model.layout;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@Data
@EqualsAndHashCode(callSuper = true)
public class Label extends Component {
    public String textStyle;
    public String textColor;
    public Integer textSize;
    public String text;
}
