/*
 * Checkbox styling: text size, color and style, plus the images shown when checked and unchecked.
 */
package com.linecorp.pion.promotion.model.layout;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality also compares the inherited box fields.
 */
@ToString
@Data
@EqualsAndHashCode(callSuper = true)
public class Checkbox extends Component {
    public Integer textSize;
    public String textColor;
    public String textStyle;
    public String checkedImage;
    public String uncheckedImage;
}
