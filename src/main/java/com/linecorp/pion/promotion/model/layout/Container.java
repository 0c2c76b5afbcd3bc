/*
 * Framed area settings: border width and color, corner radius, and background color or image;
 * numbers start at 0, strings at null.
 */
package com.linecorp.pion.promotion.model.layout;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@Data
@EqualsAndHashCode(callSuper = true)
public class Container extends Component {
    public String borderColor;
    public Integer border = 0;
    public Integer cornerRadius = 0;
    public String backgroundColor;
    public String backgroundImage;
}
