/*
 * The query data for one promotion page, built with the builder and sent to the screen through an
 * intent as a Parcelable. writeToParcel and CREATOR must keep one field order, and the boxed
 * numbers travel as values so that null survives the trip.
 */
package com.linecorp.pion.promotion.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * What the promotion screen's URL carries. It travels to PromotionWebView in the intent, so it
 * parcels every field.
 */
@Getter
@Builder
public class WebViewReq implements Parcelable {
    private String appId;
    private String appVersion;
    private String trigger;
    private String promotionId;
    private String advertisingId;
    private String language;
    private String osType;
    private String country;
    private Long screenWidth;
    private Long screenHeight;
    private String userKey;
    /**
     * The only field that can change after building.
     */
    @Setter
    private String templateId;
    private Float scale;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(appVersion);
        dest.writeString(trigger);
        dest.writeString(promotionId);
        dest.writeString(advertisingId);
        dest.writeString(language);
        dest.writeString(osType);
        dest.writeString(country);
        // writeValue, unlike a primitive write, records a type marker, so a null width reads back
        // as null.
        dest.writeValue(screenWidth);
        dest.writeValue(screenHeight);
        dest.writeString(userKey);
        dest.writeString(templateId);
        dest.writeValue(scale);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parceled, so there are no special contents to flag.
        return 0;
    }

    public static final Creator<WebViewReq> CREATOR = new Creator<WebViewReq>() {
        @Override
        public WebViewReq createFromParcel(Parcel in) {
            ClassLoader loader = WebViewReq.class.getClassLoader();
            // Reads must follow writeToParcel's order exactly: eight strings, the two sizes,
            // userKey, templateId, then scale. This positional constructor matches the field
            // declaration order, so reordering the fields shifts every argument.
            return new WebViewReq(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    (Long) in.readValue(loader), (Long) in.readValue(loader), in.readString(),
                    in.readString(), (Float) in.readValue(loader));
        }

        @Override
        public WebViewReq[] newArray(int size) {
            return new WebViewReq[size];
        }
    };
}
