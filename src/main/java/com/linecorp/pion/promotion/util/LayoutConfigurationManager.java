/*
 * Process-wide store for layout configuration. It parses a bundled default JSON from a raw
 * resource and an optional custom JSON from a string or asset. initConfig builds a LayoutConfigure
 * from the default and layers the custom one on top. If the custom layer fails, it rolls back to a
 * default-only LayoutConfigure and drops the custom JSON. The remaining helpers copy values from
 * Container and Component models onto Android views, converting dp to pixels with the density that
 * initConfig saves. Until initConfig succeeds, getLayoutConfigure returns null and pixel() uses
 * density 1.
 */
package com.linecorp.pion.promotion.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.model.LayoutConfigure;
import com.linecorp.pion.promotion.model.layout.Component;
import com.linecorp.pion.promotion.model.layout.Container;
import com.linecorp.pion.promotion.ui.CustomLayout;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutConfigurationManager {
    /* Singleton */
    private static class InstanceHolder {
        /**
         * Holder idiom: the instance is created on the first sharedInstance call, and the JVM's
         * class-initialization rules make that creation thread-safe.
         */
        static LayoutConfigurationManager INSTANCE = new LayoutConfigurationManager();
    }

    public static LayoutConfigurationManager sharedInstance() {
        return LayoutConfigurationManager.InstanceHolder.INSTANCE;
    }

    /**
     * Selects which of setHeight/setWidth setSize calls; BOTH runs both.
     */
    public enum SizeType {
        WIDTH, HEIGHT, BOTH
    }

    public enum Direction {
        TOP, BOTTOM, LEFT, RIGHT, ALL
    }

    /* Variable */
    private final String TAG = "PION_Manager";
    /**
     * Rebuilt from the raw resource on every initConfig call.
     */
    private JSONObject defaultConfig = null;
    /**
     * Kept across initConfig calls and reapplied each time, until a parse or apply failure sets it
     * to null.
     */
    private JSONObject customConfig = null;
    private float mDensity = 1f;
    private LayoutConfigure layoutConfigure;

    /**
     * The constructor is public, but every method reads and writes the shared instance's fields,
     * so state set through any instance lands in the singleton.
     */
    public LayoutConfigurationManager() {
    }

    public void loadJsonFromCustom(Context context, String jsonString) throws ConfigurationException {
        try {
            // A parse failure clears the custom JSON; if initConfig fails, its
            // ConfigurationException propagates unchanged.
            LayoutConfigurationManager.sharedInstance().customConfig = new JSONObject(jsonString);

            initConfig(context);
        } catch (JSONException e) {
            LayoutConfigurationManager.sharedInstance().customConfig = null;
            throw new ConfigurationException("[FAILED] Load LayoutConfiguration Failed : " + e.getMessage());
        }

    }

    public void loadJsonFromAssetFile(Context context, String fileName) throws ConfigurationException {
        try {
            // If reading the asset throws, its ConfigurationException passes through uncaught
            // here, and customConfig keeps its previous value.
            LayoutConfigurationManager.sharedInstance().customConfig = new JSONObject(LayoutConfigurationManager.sharedInstance().loadJSONFromAsset(context, fileName));

            initConfig(context);
        } catch (JSONException e) {
            LayoutConfigurationManager.sharedInstance().customConfig = null;
            throw new ConfigurationException("[FAILED] Load LayoutConfiguration Failed : " + e.getMessage());
        }
    }

    public String loadJSONFromAsset(Context context, String fileName) throws ConfigurationException {
        InputStream is = null;
        String json = null;
        try {
            is = context.getAssets().open(fileName);

            // The buffer is sized from available() and filled by a single read call, then decoded
            // as UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            throw new ConfigurationException("Error : Load Configuration : " + fileName + " : " + ex.getMessage());
        } finally {
            // The finally block closes the stream also when open or read throws; closing an
            // already closed stream is a no-op.
            if(is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // A close failure here replaces any exception thrown from the try block.
                    throw new ConfigurationException("Error : Load Configuration :" + fileName + " : " + ex.getMessage());
                }
            }
        }

        return json;
    }

    private String loadJsonFromRaw(Context context) throws ConfigurationException {
        InputStream is = null;
        String json = null;
        // Reads the bundled default configuration in the same way as loadJSONFromAsset, but from a
        // raw resource.
        try {
            is = context.getResources().openRawResource(com.linecorp.pion.promotion.R.raw.pion_pr_default_ui_configuration);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            throw new ConfigurationException("Error : Load Configuration :" + ex.getMessage());
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    throw new ConfigurationException("Error : Load Configuration :" + ex.getMessage());
                }
            }
        }

        return json;
    }

    /**
     * init Configuration
     */
    public void initConfig(Context context) throws ConfigurationException {
        // Saved for pixel(), so each helper converts dp with the density of the context last
        // passed here.
        LayoutConfigurationManager.sharedInstance().mDensity = context.getResources().getDisplayMetrics().density;

        // Cleared first, so if the default fails to load, getLayoutConfigure returns null rather
        // than a stale object.
        LayoutConfigurationManager.sharedInstance().layoutConfigure = null;

        try {
            LayoutConfigurationManager.sharedInstance().defaultConfig = new JSONObject(loadJsonFromRaw(context));
            LayoutConfigurationManager.sharedInstance().layoutConfigure = new LayoutConfigure(context, LayoutConfigurationManager.sharedInstance().defaultConfig);
        } catch (Exception e) {
            Log.e(TAG, "Error : Init Default Configuration", e);
            throw new ConfigurationException("Error : Init Default Configuration :" + e.getMessage());
        }

        try {
            // The custom settings are applied on top of the default-built object, so keys missing
            // from the custom JSON keep their default values.
            if (LayoutConfigurationManager.sharedInstance().customConfig != null) {
                LayoutConfigurationManager.sharedInstance().layoutConfigure.setCustomConfiguration(context, LayoutConfigurationManager.sharedInstance().customConfig);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error : Init Custom Configuration", e);
            LayoutConfigurationManager.sharedInstance().customConfig = null;

            // Rebuilt from the default so that a partly applied custom configuration is not left
            // in place; customConfig was nulled so later calls do not retry it.
            LayoutConfigurationManager.sharedInstance().layoutConfigure = new LayoutConfigure(context, LayoutConfigurationManager.sharedInstance().defaultConfig);

            throw new ConfigurationException("Error : Init Custom Configuration :" + e.getMessage());
        }
    }

    public LayoutConfigure getLayoutConfigure() {
        return LayoutConfigurationManager.sharedInstance().layoutConfigure;
    }

    /**
     * Set rounded corner with border
     */
    public <R extends ViewGroup & CustomLayout> void setCornerWithBorder(R target, Container component) {
        if (target == null || component == null) {
            return;
        }

        // A zero radius is skipped, so a radius set earlier on the target stays in effect.
        if (component.getCornerRadius() != 0) {
            target.setCornerRadius(component.getCornerRadius());
        }

        if (component.getBorder() != 0) {
            // With no border color given, "#00FFFFFF" is used, which has alpha 00 and is fully
            // transparent.
            target.setBorder(
                    component.getBorderColor() == null ? "#00FFFFFF" : component.getBorderColor(),
                    component.getBorder());
        }

        target.invalidate();
    }

    /**
     * Set background color
     */
    public void setBackgroundColor(Context context, View view, Container component) {
        if (view == null) {
            return;
        }

        // A null or empty color leaves the background unchanged; a malformed string makes
        // Color.parseColor throw IllegalArgumentException, which is not caught here.
        if (component.getBackgroundColor() != null && !component.getBackgroundColor().isEmpty()) {
            UITools.setBackgroundCompat(view, new ColorDrawable(Color.parseColor(component.getBackgroundColor())));
        }
    }

    public void setBackgroundImage(Context context, View view, Container component) {
        if (view == null) {
            return;
        }

        if (component.getBackgroundImage() != null) {
            setImage(context, view, component.getBackgroundImage());
        }
    }

    public void setImage(Context context, View view, String fileName) {
        if (view == null || fileName == null || fileName.isEmpty()) {
            return;
        }

        // Finds the drawable by resource name in the app's own package; getIdentifier returns 0
        // when no drawable has that name.
        try {
            // Set image
            int resourceId = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());

            if (resourceId <= 0) {
                Log.e(TAG, "Failed Load Drawble : " + fileName + ", packageId : " + context.getPackageName() + ", resourceId : " + resourceId);
                return;
            }

            Drawable drawable;

            // On API 21 and up, the theme-aware overload resolves theme attributes inside the
            // drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawable = context.getResources().getDrawable(resourceId, context.getTheme());
            else
                drawable = context.getResources().getDrawable(resourceId);

            if (drawable == null) {
                Log.e(TAG, "Failed Load " + fileName + " Drawble : " + resourceId + ", packageId : " + context.getPackageName());

                return;
            }

            UITools.setBackgroundCompat(view, drawable);

            view.invalidate();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Set padding info
     */
    public void setPadding(View target, Component component) {
        if (target == null) {
            return;
        }

        // Each value is converted from dp: paddingLeft 8 at density 2 becomes 16 px.
        target.setPadding(
                pixel(component.paddingLeft),
                pixel(component.paddingTop),
                pixel(component.paddingRight),
                pixel(component.paddingBottom));

        target.invalidate();
    }

    /**
     * Set margin info
     */
    public void setMargin(View target, Component component, Direction direction) {
        if (target == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();

        // Only ConstraintLayout.LayoutParams are changed; other params are passed back unchanged.
        if (layoutParams instanceof ConstraintLayout.LayoutParams) {
            switch (direction) {
                case TOP:
                    ((ConstraintLayout.LayoutParams) layoutParams).topMargin =
                            pixel(component.marginTop);
                    break;
                case BOTTOM:
                    ((ConstraintLayout.LayoutParams) layoutParams).bottomMargin =
                            pixel(component.marginBottom);
                    break;
                case LEFT:
                    ((ConstraintLayout.LayoutParams) layoutParams).leftMargin =
                            pixel(component.marginLeft);
                    break;
                case RIGHT:
                    ((ConstraintLayout.LayoutParams) layoutParams).rightMargin =
                            pixel(component.marginRight);
                    break;
                case ALL:
                    ((ConstraintLayout.LayoutParams) layoutParams).setMargins(
                            pixel(component.marginLeft),
                            pixel(component.marginTop),
                            pixel(component.marginRight),
                            pixel(component.marginBottom));

                    break;
            }
        }

        // Reassigning the params makes the view request a new layout, so the changed margin takes
        // effect.
        target.setLayoutParams(layoutParams);
        target.invalidate();
    }

    /**
     * Set size info
     */
    public void setSize(View target, Component component, SizeType sizeType) {
        if (target == null) {
            return;
        }

        // Any value other than HEIGHT or WIDTH, which means BOTH, sets both dimensions.
        if (sizeType.equals(SizeType.HEIGHT)) {
            setHeight(target, component);
        } else if (sizeType.equals(SizeType.WIDTH)) {
            setWidth(target, component);
        } else {
            setHeight(target, component);
            setWidth(target, component);
        }

        target.invalidate();
    }

    /**
     * Set height info
     */
    private void setHeight(View target, Component component) {
        // A null or zero height leaves the current layout height untouched.
        if (component == null || component.height == null || component.height == 0) {
            return;
        }

        target.getLayoutParams().height = getDefaultPixel(target.getLayoutParams().height, component.height);
    }

    /**
     * Set width info
     */
    private void setWidth(View target, Component component) {
        if (component == null || component.width == null || component.width == 0) {
            return;
        }

        target.getLayoutParams().width = getDefaultPixel(target.getLayoutParams().width, component.width);
    }

    /**
     * Converts value when present, otherwise converts defaultValue, so either way the result is in
     * pixels.
     */
    private int getDefaultPixel(int defaultValue, Integer value) {
        if (value == null) {
            return pixel(defaultValue);
        }

        return pixel(value);
    }

    /**
     * Convert DP(integer) to pixel
     */
    private int pixel(int dp) {
        // Truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
        return (int) (sharedInstance().mDensity * dp);
    }

}
