/*
 * Box settings shared by every layout element: padding and margin on each side, plus width and
 * height, all starting at 0 rather than null.
 */
package com.linecorp.pion.promotion.model.layout;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class Component {
    public Integer paddingLeft = 0;
    public Integer paddingRight = 0;
    public Integer paddingTop = 0;
    public Integer paddingBottom = 0;
    public Integer marginLeft = 0;
    public Integer marginRight = 0;
    public Integer marginTop = 0;
    public Integer marginBottom = 0;
    public Integer width = 0;
    public Integer height = 0;
}
