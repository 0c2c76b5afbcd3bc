/*
 * Holds one promotion template read from a JSON string and lets it travel between Android
 * components as a Parcelable. The JSON constructor fills every field, and writeToParcel together
 * with the private Parcel constructor round-trips the same seven fields. Lombok adds accessors,
 * equality and an all-fields constructor.
 */
package com.linecorp.pion.promotion.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Template implements Parcelable {
    private String promotionId;
    private String channel;
    private boolean allowCache;
    private String type;
    private String defaultLanguage;
    private String frameJson;
    private String frameType;

    /**
     * Only promotionId is required, since getString throws JSONException when it is missing; the
     * other keys default to an empty string or false. The JSON key frame is stored as frameJson.
     */
    public Template(String template) throws JSONException {
        JSONObject jsonObject = new JSONObject(template);
        this.promotionId = jsonObject.getString("promotionId");
        this.channel = jsonObject.optString("channel");
        this.allowCache = jsonObject.optBoolean("allowCache");
        this.type = jsonObject.optString("type");
        this.defaultLanguage = jsonObject.optString("defaultLanguage");
        this.frameJson = jsonObject.optString("frame");
        this.frameType = jsonObject.optString("frameType");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with frameJson before
     * defaultLanguage; changing one order without the other would swap values.
     */
    private Template(Parcel in) {
        promotionId = in.readString();
        channel = in.readString();
        allowCache = in.readByte() != 0;
        type = in.readString();
        frameJson = in.readString();
        defaultLanguage = in.readString();
        frameType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(promotionId);
        dest.writeString(channel);
        // The boolean is stored as a byte, 1 for true and 0 for false.
        dest.writeByte((byte) (allowCache ? 1 : 0));
        dest.writeString(type);
        dest.writeString(frameJson);
        dest.writeString(defaultLanguage);
        dest.writeString(frameType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Template> CREATOR = new Creator<Template>() {
        @Override
        public Template createFromParcel(Parcel in) {
            return new Template(in);
        }

        @Override
        public Template[] newArray(int size) {
            return new Template[size];
        }
    };
}
