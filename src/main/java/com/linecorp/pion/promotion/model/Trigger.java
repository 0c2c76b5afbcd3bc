/*
 * Lombok data holder tying a promotion id to its Template, a last-access timestamp kept as text,
 * and a nullable hide flag compared against SHOW or HIDE.
 */
package com.linecorp.pion.promotion.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Trigger {
    // values for the nullable hide field
    public static final int SHOW = 0;
    public static final int HIDE = 1;

    private String promotionId;
    private Template template;
    private String lastAccessTimestamp;
    private Integer hide;
}
