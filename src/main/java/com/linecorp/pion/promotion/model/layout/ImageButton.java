/*
 * A button element drawn from one image, plus Component's box settings.
 */
package com.linecorp.pion.promotion.model.layout;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@Data
@EqualsAndHashCode(callSuper = true)
public class ImageButton extends Component {
    public String image;
}
