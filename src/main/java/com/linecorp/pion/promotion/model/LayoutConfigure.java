/*
 * Builds the two promotion frame layouts, board and poster, from a JSON configuration holding
 * BOARD and POSTER objects. Each layout first gets default empty components for any missing slot.
 * Then each component's JSON object is applied property by property: a fixed list of property
 * names is matched against public fields on the component class, and each value is passed to the
 * setter named after that field. Colour and image strings are checked against the platform before
 * being set. setCustomConfiguration repeats the same steps on the existing layouts, so properties
 * it leaves out keep their earlier values.
 */
package com.linecorp.pion.promotion.model;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.model.layout.Checkbox;
import com.linecorp.pion.promotion.model.layout.Container;
import com.linecorp.pion.promotion.model.layout.Image;
import com.linecorp.pion.promotion.model.layout.ImageButton;
import com.linecorp.pion.promotion.model.layout.Label;
import com.linecorp.pion.promotion.model.layout.Layout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfigure {
    private Board boardLayout;
    private Poster posterLayout;

    private final String TAG = "PION_Manager";


    public final static Integer HEADER_HEIGHT = 32;

    /**
     * Property names tried on every component, in this order; each is both the JSON key and the
     * public field name, and maps to a setter by capitalising its first letter.
     */
    private List<String> properties = Arrays.asList("width", "height", "image", "backgroundColor", "backgroundImage", "marginRight",
            "marginLeft", "marginTop", "marginBottom", "cornerRadius", "border", "borderColor", "paddingLeft", "paddingRight",
            "paddingTop", "paddingBottom", "textStyle", "textColor", "textSize", "text", "checkedImage", "uncheckedImage");

    /**
     * Both BOARD and POSTER must be present as objects, otherwise the JSONException is rethrown as
     * ConfigurationException before any layout is built.
     */
    public LayoutConfigure(Context context, JSONObject configuration) throws ConfigurationException {
        JSONObject boardJson, posterJson;
        try {
            boardJson = configuration.getJSONObject("BOARD");
            posterJson = configuration.getJSONObject("POSTER");
        } catch(JSONException e) {
            throw new ConfigurationException(e.getMessage());
        }
        boardLayout = null;
        posterLayout = null;

        // init replaces the nulls with fresh Board and Poster instances, which setLayout then
        // fills in.
        init();
        setLayout(context, boardLayout, boardJson);
        setLayout(context, posterLayout, posterJson);
    }

    public Layout getLayout(Promotion.FrameType frameType) {
        // Any frame type other than POSTER, including null, yields the board layout.
        return (frameType == Promotion.FrameType.POSTER)? posterLayout: boardLayout;
    }

    private void init() {
        boardLayout = new Board();
        posterLayout = new Poster();
    }

    public void setCustomConfiguration(Context context, JSONObject configuration) throws ConfigurationException {
        JSONObject boardJson, posterJson;
        try {
            boardJson = configuration.getJSONObject("BOARD");
            posterJson = configuration.getJSONObject("POSTER");
        } catch(JSONException e) {
            throw new ConfigurationException(e.getMessage());
        }

        // Layouts are only recreated when missing, so custom settings are layered onto the current
        // ones rather than replacing them.
        if(boardLayout == null || posterLayout == null) {
            init();
        }
        setLayout(context, boardLayout, boardJson);
        setLayout(context, posterLayout, posterJson);
    }

    private boolean isAvailableClass(Class classType) {
        return (classType.equals(Checkbox.class) || classType.equals(Container.class) || classType.equals(ImageButton.class)
                || classType.equals(Label.class) || classType.equals(Image.class));
    }

    /**
     * Missing components are created first so every slot is non-null before properties are
     * applied; a key that is absent or not an object makes optJSONObject return null, which leaves
     * that component unchanged.
     */
    private void setLayout(Context context, Layout layout, JSONObject layoutInfo) throws ConfigurationException {
        if(layout.getShowCheckbox() == null) layout.setShowCheckbox(new Checkbox());
        if(layout.getWindow() == null) layout.setWindow(new Container());
        if(layout.getRoot() == null) layout.setRoot(new Container());
        if(layout.getWebView() == null) layout.setWebView(new Container());
        if(layout.getHeader() == null) layout.setHeader(new Container());
        if(layout.getFooter() == null) layout.setFooter(new Container());
        if(layout.getCloseButton() == null) layout.setCloseButton(new ImageButton());
        if(layout.getBackButton() == null) layout.setBackButton(new ImageButton());
        if(layout.getTitleLabel() == null) layout.setTitleLabel(new Label());
        if(layout.getTitleImage() == null) layout.setTitleImage(new Image());

        setAllProperty(context, layout.getWindow(), layoutInfo.optJSONObject("window"));
        setAllProperty(context, layout.getRoot(), layoutInfo.optJSONObject("root"));
        setAllProperty(context, layout.getWebView(), layoutInfo.optJSONObject("webview"));
        setAllProperty(context, layout.getHeader(), layoutInfo.optJSONObject("header"));
        setAllProperty(context, layout.getCloseButton(), layoutInfo.optJSONObject("closeButton"));
        setAllProperty(context, layout.getBackButton(), layoutInfo.optJSONObject("backButton"));
        setAllProperty(context, layout.getTitleLabel(), layoutInfo.optJSONObject("titleLabel"));
        setAllProperty(context, layout.getTitleImage(), layoutInfo.optJSONObject("titleImage"));
        setAllProperty(context, layout.getFooter(), layoutInfo.optJSONObject("footer"));
        setAllProperty(context, layout.getShowCheckbox(), layoutInfo.optJSONObject("showCheckbox"));
    }

    private void setAllProperty(Context context, Object layout, JSONObject layoutInfo) throws ConfigurationException {
        if(layoutInfo == null) return;

        // The check compares exact classes, so a subclass of an allowed component is skipped
        // without error.
        final Class classType = layout.getClass();
        if(!isAvailableClass(classType)) return;

        for(String property: properties) {
            Object value = layoutInfo.opt(property);
            Type fieldType = null;

            if(value == null) continue;
            try {
                // getField finds only public fields; a property the class lacks throws
                // NoSuchFieldException and is skipped below.
                fieldType = classType.getField(property).getGenericType();
                Method[] methods = classType.getMethods();
                // For example, marginTop gives setMarginTop; the first public method with that
                // name is the one invoked.
                String methodName = String.format("set%s", getCamel(property));

                for(Method method: methods) {
                    if(method.getName().equals(methodName)) {
                        if (fieldType.equals(String.class)) {
                            validate(context, property, value.toString());
                            method.invoke(layout, value.toString());
                        } else if (fieldType.equals(Integer.class)) {
                            // The value is parsed from its text, so JSON 12 or "12" both become
                            // 12, while "12px" throws NumberFormatException, an
                            // IllegalArgumentException, which surfaces as ConfigurationException.
                            method.invoke(layout, Integer.valueOf(value.toString()));
                        } else {
                            // Fields of any other type are logged and left unset.
                            Log.w(TAG, "FAIL " + property + "FieldType : " + fieldType.toString());
                        }
                        break;
                    }
                }
            } catch(NoSuchFieldException e) {
                continue;
            } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new ConfigurationException("attribute " + property + " is not type of " + fieldType.toString());
            }
        }
    }

    /**
     * The check is chosen by the lower-cased property name: names containing color, such as
     * textColor, must parse with Color.parseColor, and names containing image, such as
     * checkedImage, must name a drawable resource, since getIdentifier returns 0 when none is
     * found. Other properties pass unchecked.
     */
    private void validate(Context context, String property, String value) throws ConfigurationException {
        if(property.toLowerCase().contains("color")) {
            try{
                Color.parseColor(value);
            } catch(IllegalArgumentException e) {
                throw new ConfigurationException("Unknown Color : " + value);
            }
        } else if(property.toLowerCase().contains("image")) {
            if(context.getResources().getIdentifier(value, "drawable", context.getPackageName()) <= 0) {
                throw new ConfigurationException("Not found file in drawable directory : " + value);
            }
        }
    }

    private String getCamel(String property) {
        // Upper-cases only the first character, so textSize becomes TextSize; an empty name would
        // throw, but the property list has none.
        return String.valueOf(property.charAt(0)).toUpperCase() + property.substring(1, property.length());
    }
}
