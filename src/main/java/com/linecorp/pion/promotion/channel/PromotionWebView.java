/*
 * Shows one promotion page in a WebView wrapped in a styled frame (poster, board or full board),
 * with its styling read from LayoutConfigurationManager. onCreate runs init, setLayout,
 * setTemplateLayout and setWebView in that order, and each step relies on fields the step before
 * it set. Navigation in the page reaches PromotionWebViewClient, and messages from the page reach
 * the PIONPRM_ANDROID JavaScript bridge. Both route special requests to deeplinks, to new
 * instances of this same activity, or to closing the window. Every close path records the
 * checkbox's show/hide choice through DBManager.updateWebViewHide. A finishing, non-derived
 * instance reports completion to ActivityRunnableHolder with its callback key.
 */
package com.linecorp.pion.promotion.channel;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.data.ActivityRunnableHolder;
import com.linecorp.pion.promotion.database.DBManager;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.imagecache.ImageCacheManager;
import com.linecorp.pion.promotion.model.Frame;
import com.linecorp.pion.promotion.model.LayoutConfigure;
import com.linecorp.pion.promotion.model.Trigger;
import com.linecorp.pion.promotion.model.layout.Layout;
import com.linecorp.pion.promotion.network.NetworkManager;
import com.linecorp.pion.promotion.network.model.NeloLog;
import com.linecorp.pion.promotion.network.model.WebViewReq;
import com.linecorp.pion.promotion.ui.CustomConstraintLayout;
import com.linecorp.pion.promotion.ui.WebViewFrameLayout;
import com.linecorp.pion.promotion.util.ImageLoader;
import com.linecorp.pion.promotion.util.LayoutConfigurationManager;
import com.linecorp.pion.promotion.util.LinkActionManager;
import com.linecorp.pion.promotion.util.LocalizationHelper;
import com.linecorp.pion.promotion.util.PionPRWebUIEventHandlerManager;
import com.linecorp.pion.promotion.util.PromotionCache;
import com.linecorp.pion.promotion.util.UITools;
import com.linecorp.pion.promotion.util.Validator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs either as the first window, launched with a callback_key, or as a derived window that
 * another instance started for a template link (isDerived true, no callback key).
 */
public class PromotionWebView extends Activity {

    private static final String TAG = "PION_WebView";

    private Context mContext;
    private UITools tool;
    private ImageCacheManager imageCache;
    private LayoutConfigurationManager layoutConfigurationManager;

    private WebView mWebView;

    /**
     * Parsed from mFrameJson in setLayout; it stays null when that JSON fails to parse, and
     * setHeaderText checks for that.
     */
    private Frame frame;
    private String mPromotionId;
    private String mTrigger;
    private String mFrameJson;
    private String mFrameType;
    private String mTemplateType;
    /**
     * Three states: null means no deeplink is pending. openDeeplink sets it (true when the option
     * is absent), and onResume finishes the activity once on return and resets it to null.
     */
    private Boolean mCloseCurrentWindow;

    /**
     * Chosen in setLayout from mFrameType or, when that is empty, from mTemplateType; it decides
     * which views initTemplate drops and which styling branch setTemplateLayout takes.
     */
    private Promotion.FrameType mLayoutType;
    /**
     * Layout resource id that UITools picks from the frame type and the cached orientation; it is
     * inflated as the content view.
     */
    private int mLayoutId;

    // Managers
    private PromotionCache mCache;
    private DBManager mDBManager;

    // Event Handlers
    WebUIEventHandler pionPRWebUIEventHandler;

    // Layouts
    CustomConstraintLayout mFooterLayout;
    /**
     * These views are looked up in initTemplate; some are set to null there depending on the frame
     * type, and later code either checks for null or passes them on to LayoutConfigurationManager
     * as they are.
     */
    CustomConstraintLayout mHeaderLayout;
    CustomConstraintLayout mFrameLayout;
    WebViewFrameLayout mWebviewLayout;
    ConstraintLayout mWindowLayout;
    ProgressBar mProgressBar;

    TextView mHeaderText;
    ImageButton mBackButton;
    ImageButton mCloseButton;
    CheckBox mCheckBox;
    ImageView mHeaderTitleImage;

    /**
     * Request that NetworkManager turns into the page URL; template links change its template id
     * and pass it to the derived activity.
     */
    WebViewReq mWebViewReq;

    /**
     * Last URL that shouldOverrideUrlLoading accepted; a second request for the same URL is
     * dropped until this is cleared. Example: two quick taps on one https link load it once, and
     * the 500 ms timer clears the value. Links handled before that timer is scheduled (line3rdp
     * ones, foreign schemes) stay blocked until onResume clears it.
     */
    String urlLoading = "";

    /**
     * True for instances started by openTemplateLinkOnNewActivity; onDestroy skips the completion
     * callback for them.
     */
    boolean mIsDerived = false;

    /**
     * Mirrors the checkbox; doBeforeFinishActivity reads it to write HIDE or SHOW.
     */
    private boolean mCheckboxIsChecked = false;
    /**
     * -1 when the intent carries no callback_key, which is the case for derived instances.
     */
    int mCallbackKey = -1;

    int historyCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without an initialized PromotionManager the activity closes before any setup runs.
        if (! PromotionManager.sharedInstance().isInitialized()) {
            this.finish();
            return;
        }

        try {
            // A ConfigurationException thrown anywhere in init closes the activity before any
            // layout is inflated.
            init(savedInstanceState);
        } catch(ConfigurationException e) {
            Log.e(TAG, "ConfigurationException : " + e.getMessage());
            finish();
            return;
        }

        // Replaces the semi-transparent background that init set, leaving the window fully
        // transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Order matters: setLayout sets the content view, initTemplate inside setTemplateLayout
        // finds views in it, and setWebView needs the mWebView found there.
        setLayout();
        setTemplateLayout();
        setWebView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the transition animation when another activity comes in front or this one
        // leaves.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a deeplink opened with closeCurrentWindow, coming back to this window closes it.
        // Posting defers finish until onResume has returned, and resetting to null makes this fire
        // once.
        if(mCloseCurrentWindow != null && mCloseCurrentWindow) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mCloseCurrentWindow = null;
                    finish();
                }
            });
        }
        // Clears the duplicate-URL guard so a link that opened another app can be tapped again
        // after returning.
        urlLoading = "";

    }

    private void init(Bundle savedInstanceState) throws ConfigurationException {

        mContext = this;
        pionPRWebUIEventHandler = PionPRWebUIEventHandlerManager.getHandler();
        mCache = PromotionCache.getInstance();
        mDBManager = DBManager.getInstance();
        tool = new UITools(mContext);
        imageCache = ImageCacheManager.createInstance(mContext);
        // DBManager.getInstance can return null before the database manager exists; it is created
        // here with this activity as the context.
        if(mDBManager == null) {
            mDBManager = DBManager.createInstance(mContext);

        }

        // Locks orientation to the cached setting. Some target SDKs throw IllegalStateException
        // for translucent fullscreen activities; the exception is logged and the current
        // orientation stays.
        if (mCache.getOrientation() == Promotion.Orientation.PORTRAIT) {
            try {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                Log.w(TAG, "This targetSDK doesn't support setRequestOrientation. if Acitivty is fullscreen not opaque. : " + e.getMessage());
            }
        } else if (mCache.getOrientation() == Promotion.Orientation.LANDSCAPE) {
            try {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } catch (IllegalStateException e) {
                Log.w(TAG, "This targetSDK doesn't support setRequestOrientation. if Acitivty is fullscreen not opaque. :" + e.getMessage());
            }
        }

        // requestFeature has to come before setContentView, which happens later in setLayout;
        // calling it after content is added throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // ARGB colour with alpha cc (about 80% opaque black); onCreate overwrites it with
        // transparent after init returns.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Hardware acceleration is requested on API 18 and above; setWebViewOption later
            // checks isHardwareAccelerated to choose the layer type.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only when the app is built debuggable.
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Reads the extras that onSaveInstanceState stored under "bundle"; the same fields are
        // assigned again from the launching intent right after.
        if (savedInstanceState != null) {
            Bundle storedIntent = savedInstanceState.getBundle("bundle");
            mWebViewReq = storedIntent.getParcelable("webviewRequest");
            mTrigger = storedIntent.getString("trigger");
            mPromotionId = storedIntent.getString("promotionId");
            mFrameJson = storedIntent.getString("frameJson");
            mFrameType = storedIntent.getString("frameType");
            mTemplateType = storedIntent.getString("templateType");
        }
        Intent intent = getIntent();
        // Both launch paths in this class place the request parcel inside this nested bundle.
        Bundle bundle = intent.getBundleExtra("webviewRequestBundle");
        mWebViewReq = bundle.getParcelable("webviewRequest");
        mTrigger = intent.getStringExtra("trigger");
        mPromotionId = intent.getStringExtra("promotionId");
        mFrameJson = intent.getStringExtra("frameJson");
        mFrameType = intent.getStringExtra("frameType");
        mTemplateType = intent.getStringExtra("templateType");
        // Absent extras default to not derived and to callback key -1.
        mIsDerived = intent.getBooleanExtra("isDerived", false);
        mCallbackKey = intent.getIntExtra("callback_key", -1);

        layoutConfigurationManager = LayoutConfigurationManager.sharedInstance();
        // Loads the layout configuration that setTemplateLayout reads through getLayoutConfigure.
        layoutConfigurationManager.initConfig(mContext);

    }

    private void setLayout() {
        // A bad frame JSON is only logged; frame stays null and the header keeps its layout text.
        try {
            frame = new Frame(mFrameJson);
        } catch (JSONException e) {
            Log.e(TAG, "Parsing Frame: " + e);
        }

        // With no frame type, a BANNER_LIST template gets the BOARD frame and anything else gets
        // POSTER; comparisons ignore case. Example: frameType "" with templateType "banner_list"
        // gives BOARD. A non-empty frameType that matches none of the three leaves mLayoutType
        // null.
        if(TextUtils.isEmpty(mFrameType)) {
            if (Promotion.TemplateType.BANNER_LIST.toString().equalsIgnoreCase(mTemplateType)) {
                mLayoutType = Promotion.FrameType.BOARD;
            } else {
                mLayoutType = Promotion.FrameType.POSTER;
            }
        } else if(mFrameType.equalsIgnoreCase(Promotion.FrameType.BOARD.toString())) {
            mLayoutType = Promotion.FrameType.BOARD;
        } else if(mFrameType.equalsIgnoreCase(Promotion.FrameType.POSTER.toString())) {
            mLayoutType = Promotion.FrameType.POSTER;
        } else if(mFrameType.equalsIgnoreCase(Promotion.FrameType.FULL_BOARD.toString())) {
            mLayoutType = Promotion.FrameType.FULL_BOARD;
        }
        mLayoutId = tool.getLayoutId(mLayoutType, mCache.getOrientation());

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and set as the whole content view.
        View v = inflater.inflate(getResources().getLayout(mLayoutId), null);
        this.setContentView(v);
    }

    /**
     * The URL depends on the cached phase and mWebViewReq.
     */
    private void setWebView() {
        String url = NetworkManager.getInstance().getWebViewUrl(mContext, mCache.getPhase(), mWebViewReq);
        // The client and the settings, including JavaScript and the bridge, are installed before
        // loadUrl, so the first page already gets them and its onPageFinished can reveal
        // mFrameLayout.
        mWebView.setWebViewClient(new PromotionWebViewClient());
        setWebViewOption(mWebView);
        mWebView.loadUrl(url);
        // Consuming long presses and disabling long-click keeps the WebView from showing its
        // text-selection or context menu.
        mWebView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view)
            {
                return true;
            }
        });
        mWebView.setLongClickable(false);
        mWebView.setClickable(true);
        Log.i(TAG, "WebView: " + mWebView.getSettings().getUserAgentString());
    }

    private void setHeaderText() {
        // Only a parsed frame with a non-empty title replaces the header text.
        if(frame != null && !frame.getTitleText().isEmpty()) {
            mHeaderText.setText(frame.getTitleText());
        }
    }

    /**
     * Views are found by resource name through UITools.getId; a view absent from the inflated
     * layout comes back as null.
     */
    private void initTemplate() {

        mWebView = (WebView)findViewById(tool.getId("promotion_webview"));
        mWindowLayout = (ConstraintLayout) findViewById(tool.getId("promotion_window"));
        mFrameLayout = (CustomConstraintLayout) findViewById(tool.getId("promotion_frame"));
        mHeaderLayout = (CustomConstraintLayout) findViewById(tool.getId("promotion_header"));
        mWebviewLayout = (WebViewFrameLayout) findViewById(tool.getId("promotion_webview_framelayout"));
        mFooterLayout = (CustomConstraintLayout) findViewById(tool.getId("promotion_footer"));
        mHeaderText = (TextView) findViewById(tool.getId("promotion_header_text"));
        mHeaderTitleImage = (ImageView) findViewById(tool.getId("promotion_header_title_image"));
        mCloseButton = (ImageButton) findViewById(tool.getId("promotion_btn_close"));
        mBackButton = (ImageButton) findViewById(tool.getId("promotion_btn_back"));
        mCheckBox = (CheckBox) findViewById(tool.getId("promotion_checkbox"));
        mProgressBar = (ProgressBar) findViewById(tool.getId("promotion_progressBar"));

        // BOARD frames have no footer; POSTER frames have no header, title, title image or back
        // button. FULL_BOARD keeps every view found.
        if (mLayoutType == Promotion.FrameType.BOARD){
            mFooterLayout = null;
        } else if (mLayoutType == Promotion.FrameType.POSTER) {
            mHeaderLayout = null;
            mHeaderText = null;
            mHeaderTitleImage = null;
            mBackButton = null;
        }
    }

    private void setTemplateLayout() {

        initTemplate();

        // Style block for the current frame type; its sections (root, header, footer, buttons,
        // checkbox, web view) are applied below.
        Layout layout = layoutConfigurationManager.getLayoutConfigure().getLayout(mLayoutType);

        // FULL_BOARD gets root margins on all sides as well as padding. A header height of 0 is
        // replaced with LayoutConfigure.HEADER_HEIGHT before setHeader applies the height.
        if(mLayoutType == Promotion.FrameType.FULL_BOARD) {
            layoutConfigurationManager.setMargin(mFrameLayout, layout.getRoot(), LayoutConfigurationManager.Direction.ALL);
            layoutConfigurationManager.setPadding(mFrameLayout, layout.getRoot());
            if(layout.getHeader().getHeight() == 0) {
                layout.getHeader().setHeight(LayoutConfigure.HEADER_HEIGHT);
            }
        } else if(mLayoutType == Promotion.FrameType.BOARD) {
            layoutConfigurationManager.setPadding(mFrameLayout, layout.getRoot());
            if(layout.getHeader().getHeight() == 0) {
                layout.getHeader().setHeight(LayoutConfigure.HEADER_HEIGHT);
            }
        } else if(mLayoutType == Promotion.FrameType.POSTER) {
            // POSTER has no header, so the close button gets its own top margin from the
            // configuration.
            layoutConfigurationManager.setPadding(mFrameLayout, layout.getRoot());
            layoutConfigurationManager.setMargin(mCloseButton, layout.getCloseButton(), LayoutConfigurationManager.Direction.TOP);
        }

        // WINDOW
        layoutConfigurationManager.setBackgroundColor(mContext, mWindowLayout, layout.getWindow());

        // ROOT
        layoutConfigurationManager.setBackgroundColor(mContext, mFrameLayout, layout.getRoot());
        layoutConfigurationManager.setBackgroundImage(mContext, mFrameLayout, layout.getRoot());
        layoutConfigurationManager.setCornerWithBorder(mFrameLayout, layout.getRoot());

        // FOOTER
        layoutConfigurationManager.setSize(mFooterLayout, layout.getFooter(), LayoutConfigurationManager.SizeType.HEIGHT);
        layoutConfigurationManager.setBackgroundColor(mContext, mFooterLayout, layout.getFooter());
        layoutConfigurationManager.setBackgroundImage(mContext, mFooterLayout, layout.getFooter());
        layoutConfigurationManager.setPadding(mFooterLayout, layout.getFooter());
        layoutConfigurationManager.setMargin(mFooterLayout, layout.getFooter(), LayoutConfigurationManager.Direction.ALL);
        layoutConfigurationManager.setCornerWithBorder(mFooterLayout, layout.getFooter());

        // BUTTONS
        layoutConfigurationManager.setImage(mContext, mBackButton, layout.getBackButton().getImage());
        layoutConfigurationManager.setImage(mContext, mCloseButton, layout.getCloseButton().getImage());
        layoutConfigurationManager.setMargin(mBackButton, layout.getBackButton(), LayoutConfigurationManager.Direction.LEFT);
        layoutConfigurationManager.setMargin(mCloseButton, layout.getCloseButton(), LayoutConfigurationManager.Direction.RIGHT);


        // CHECKBOX
        layoutConfigurationManager.setMargin(mCheckBox, layout.getShowCheckbox(), LayoutConfigurationManager.Direction.LEFT);

        // WEBVIEW
        layoutConfigurationManager.setCornerWithBorder(mWebviewLayout, layout.getWebView());
        layoutConfigurationManager.setPadding(mWebviewLayout, layout.getWebView());
        layoutConfigurationManager.setMargin(mWebviewLayout, layout.getWebView(), LayoutConfigurationManager.Direction.ALL);
        layoutConfigurationManager.setBackgroundColor(mContext, mWebviewLayout, layout.getWebView());
        layoutConfigurationManager.setBackgroundImage(mContext, mWebviewLayout, layout.getWebView());

        layoutConfigurationManager.setSize(mBackButton, layout.getBackButton(), LayoutConfigurationManager.SizeType.BOTH);
        layoutConfigurationManager.setSize(mCloseButton, layout.getCloseButton(), LayoutConfigurationManager.SizeType.BOTH);

        // Runs after the header height default above has been written.
        setHeader(layout);

        if(mCheckBox != null){
            // The language code is lowercased before lookup, as it is for the dialog texts.
            String langCode = mCache.getLangCode(mContext).toLowerCase();
            mCheckBox.setText(LocalizationHelper.CheckBoxTitle(langCode));
            if (layout.getShowCheckbox().getTextSize() != null) {
                // setTextSize(float) takes sp, so the configured value is treated as pixels.
                // Example: 42 with scaledDensity 3.0 gives 14 sp, which draws at 42 px.
                mCheckBox.setTextSize(layout.getShowCheckbox().getTextSize() / getResources().getDisplayMetrics().scaledDensity);
            } else {
                // 14 sp when the configuration gives no size.
                mCheckBox.setTextSize(14);
            }

            if (layout.getShowCheckbox().getTextStyle() != null) {
                // Style names are matched case-insensitively; any other value keeps the default
                // typeface.
                if (layout.getShowCheckbox().getTextStyle().toLowerCase().equals("bold")) {
                    mCheckBox.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else if (layout.getShowCheckbox().getTextStyle().toLowerCase().equals("italic")) {
                    mCheckBox.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                } else if (layout.getShowCheckbox().getTextStyle().toLowerCase().equals("bold_italic")) {
                    mCheckBox.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                }
            }
            if (layout.getShowCheckbox().getUncheckedImage() != null) {
                // The unchecked image is the starting drawable; the listener swaps images as the
                // state changes.
                mCheckBox.setButtonDrawable(ImageLoader.loadFromDrawable(mContext, layout.getShowCheckbox().getUncheckedImage()));
            }
            if (!TextUtils.isEmpty(layout.getShowCheckbox().getTextColor())) {
                mCheckBox.setTextColor(Color.parseColor(layout.getShowCheckbox().getTextColor()));
            } else {
                // Light grey when no text colour is configured.
                mCheckBox.setTextColor(Color.parseColor("#b3b3b3"));
            }
            mCheckBox.invalidate();

            // Checking stores HIDE for this trigger and promotion and closes the window at once.
            // Unchecking stores SHOW and keeps the window open.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mCheckboxIsChecked = isChecked;
                    if (isChecked) {
                        try {

                            mDBManager.updateWebViewHide(mTrigger, mPromotionId, Trigger.HIDE);

                            // The checked image is set just before the window closes.
                            if(layout.getShowCheckbox() != null && layout.getShowCheckbox().getCheckedImage() != null) {
                                buttonView.setButtonDrawable(ImageLoader.loadFromDrawable(mContext, layout.getShowCheckbox().getCheckedImage()));
                            }

                            doBeforeFinishActivity();
                            finish();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            buttonView.setChecked(false);
                            NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(), NeloLog.Level.INFO.toString(), "mCheckBox failed hide " + e.getMessage() + " / " + e.getCause(), null);
                            finish();
                        }
                    } else {
                        try {

                            mDBManager.updateWebViewHide(mTrigger, mPromotionId, Trigger.SHOW);

                            if(layout.getShowCheckbox() != null && layout.getShowCheckbox().getUncheckedImage() != null) {
                                buttonView.setButtonDrawable(ImageLoader.loadFromDrawable(mContext, layout.getShowCheckbox().getUncheckedImage()));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            buttonView.setChecked(true);
                        }
                    }
                }
            });
        }

        if(mBackButton != null){
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigates back only within WebView history; updateBackButtonVisibility hides
                    // the button when there is none.
                    goBackAction(mWebView);
                }
            });
        }

        if(mCloseButton != null){
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the checkbox choice before closing, as every close path here does.
                    doBeforeFinishActivity();
                    finish();
                }
            });
        }

    }

    /**
     * Applies the header style; for POSTER frames the header view and its children are null.
     */
    private void setHeader(Layout layout) {
        // HEADER
        layoutConfigurationManager.setCornerWithBorder(mHeaderLayout, layout.getHeader());
        layoutConfigurationManager.setSize(mHeaderLayout, layout.getHeader(), LayoutConfigurationManager.SizeType.HEIGHT);
        layoutConfigurationManager.setBackgroundColor(mContext, mHeaderLayout, layout.getHeader());
        layoutConfigurationManager.setMargin(mHeaderLayout, layout.getHeader(), LayoutConfigurationManager.Direction.ALL);
        layoutConfigurationManager.setPadding(mHeaderLayout, layout.getHeader());

        // HEADER TEXT
        if (mHeaderText != null) {
            setHeaderText();
            if (layout.getTitleLabel().getTextSize() != null) {
                // Same pixel-to-sp conversion as the checkbox text size.
                mHeaderText.setTextSize(layout.getTitleLabel().getTextSize() / getResources().getDisplayMetrics().scaledDensity);
            } else {
                mHeaderText.setTextSize(14);
            }

            if (layout.getTitleLabel().getTextStyle() != null) {
                if (layout.getTitleLabel().getTextStyle().toLowerCase().equals("bold")) {
                    mHeaderText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else if (layout.getTitleLabel().getTextStyle().toLowerCase().equals("italic")) {
                    mHeaderText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                } else if (layout.getTitleLabel().getTextStyle().toLowerCase().equals("bold_italic")) {
                    mHeaderText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                }
            }

            if (!TextUtils.isEmpty(layout.getTitleLabel().getTextColor())) {
                mHeaderText.setTextColor(Color.parseColor(layout.getTitleLabel().getTextColor()));
            } else {
                // Opaque white when no title colour is configured.
                mHeaderText.setTextColor(Color.parseColor("#FFFFFFFF"));
            }

            // HEADER TITLE IMAGE
            layoutConfigurationManager.setImage(mContext, mHeaderTitleImage, layout.getTitleImage().getImage());
        }
    }

    /**
     * Turns on DOM storage and the application cache, capped at 8 MiB (1024 * 1024 * 8 = 8,388,608
     * bytes) and stored in the app's cache directory, which is created if missing. LOAD_DEFAULT
     * lets HTTP cache headers decide reuse.
     */
    private void enableWebviewCache() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        File appCacheDir = getCacheDir();
        if (!appCacheDir.exists()) {
            appCacheDir.mkdirs();
        }
        webSettings.setAppCachePath(appCacheDir.getPath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Target of the bridge's "external-link" message.
     */
    private void executeExternalLink(String deeplinkUrl, String externalUrl, JSONObject options) throws JSONException {
        openDeeplink(deeplinkUrl, externalUrl, options);
    }

    /**
     * Posted to the WebView for the same thread reason as showEventDialog; the checkbox state is
     * written before finishing.
     */
    private void closeWindow() {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                doBeforeFinishActivity();
                finish();
            }
        });
    }

    /**
     * The bridge's "frame" value becomes the new instance's frameType, and its "options" text
     * becomes the frameJson.
     */
    private void openWindow(String url, String frame, String options) {
        openTemplateLinkOnNewActivity(url, frame, options);
    }

    /**
     * The event name is passed as the dialog code; the app handler, when present, builds the
     * dialog instead.
     */
    private void showEventDialog(final String event, final String message) {
        // The bridge calls in on a background thread; dialogs are made on the UI thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                Dialog d;

                if (pionPRWebUIEventHandler != null) {
                    d = pionPRWebUIEventHandler.dialogAlert(mContext, message, event, null);
                    d.show();
                } else {
                    dialogAlert(message, event, null).show();
                }
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setWebViewOption(WebView webview) {
        WebSettings webSettings = webview.getSettings();

        // Together with wide viewport and overview mode, the page starts zoomed out to fit its
        // full width.
        webview.setInitialScale(1);
        // With multiple windows enabled, window.open in the page reaches onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        enableWebviewCache();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // A hardware layer is used only on API 18 and above when the view is accelerated;
        // otherwise a software layer is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && webview.isHardwareAccelerated()){
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webview.setScrollbarFadingEnabled(true);
        webview.setVerticalScrollBarEnabled(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Pages call PIONPRM_ANDROID.postMessage with a JSON string whose "type" selects the
        // action. Example: {"type":"close-window"} runs closeWindow.
        webview.addJavascriptInterface(new PionPrmAndroidWebInterface(this) {
            @Override
            @JavascriptInterface
            public void postMessage(final String cmd) throws JSONException {
                // Malformed JSON throws JSONException out of the bridge call, and no action runs.
                JSONObject json = new JSONObject(cmd);
                // optString yields "" for a missing key, so a message without a type reaches the
                // default branch and is only logged.
                String type = json.optString("type");
                switch (type) {
                    case "external-link": {
                        String deeplinkUrl = json.optString("url");
                        String externalUrl = json.optString("fallback");
                        JSONObject options = json.optJSONObject("options");
                        executeExternalLink(deeplinkUrl, externalUrl, options);
                        break;
                    }
                    case "show-event-dialog": {
                        String event = json.optString("event");
                        String message = json.optString("message");
                        showEventDialog(event, message);
                        break;
                    }
                    case "open-window": {
                        String url = json.optString("url");
                        String frame = json.optString("frame");
                        // If "options" is a JSON object, optString returns its JSON text, which
                        // openWindow passes on as the frame JSON.
                        String options = json.optString("options");
                        openWindow(url, frame, options);
                        break;
                    }
                    case "close-window":
                        closeWindow();
                        break;
                    default:
                        Log.w("PIONPRM_ANDROID", "unknown type : " + type);
                        break;
                }
            }
        }, "PIONPRM_ANDROID");
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(mContext);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                Dialog d;

                if (pionPRWebUIEventHandler != null) {
                    d = pionPRWebUIEventHandler.dialogAlert(mContext, message, "PRMWEB_0001", result);
                    if (d != null) {
                        d.show();
                        return true;
                    }
                }

                dialogAlert(message, "PRMWEB_0001", result).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                Dialog d;

                if (pionPRWebUIEventHandler != null) {
                    d = pionPRWebUIEventHandler.dialogConfirm(mContext, message, "PRMWEB_0002", result);
                    if (d != null) {
                        d.show();
                        return true;
                    }
                }

                dialogConfirm(message, "PRMWEB_0002", result).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                Dialog d;

                if (pionPRWebUIEventHandler != null) {
                    d = pionPRWebUIEventHandler.dialogPrompt(mContext, message, "PRMWEB_0003", result);
                    if (d != null) {
                        d.show();
                        return true;
                    }
                }

                dialogPrompt(message, "PRMWEB_0003", result).show();
                return true;
            }
        });
    }

    /**
     * Only the templateId query parameter of value is used. req is the same object as mWebViewReq,
     * so this instance's request gets the new template id too. The new instance receives no
     * templateType or callback key, so an empty frameType falls back to POSTER there and it
     * reports no completion.
     */
    private void openTemplateLinkOnNewActivity(String value, String frameType, String frameJson) {
        Uri uri = Uri.parse(value);

        WebViewReq req = mWebViewReq;
        req.setTemplateId(uri.getQueryParameter("templateId"));

        Bundle bundle = new Bundle();
        bundle.putParcelable("webviewRequest", req);
        Intent promotionIntent = new Intent(PromotionWebView.this, PromotionWebView.class);
        // NEW_TASK is set on each derived window's intent.
        promotionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        promotionIntent.putExtra("webviewRequestBundle", bundle);
        promotionIntent.putExtra("trigger", mTrigger);
        promotionIntent.putExtra("promotionId", mPromotionId);
        promotionIntent.putExtra("frameJson", frameJson);
        promotionIntent.putExtra("frameType", frameType);
        promotionIntent.putExtra("isDerived", true);
        startActivity(promotionIntent);
    }

    private void openTemplateLinkOnNewActivity(Uri uri) {
        WebViewReq req = mWebViewReq;
        req.setTemplateId(uri.getQueryParameter("templateId"));

        Bundle bundle = new Bundle();
        bundle.putParcelable("webviewRequest", req);
        Intent promotionIntent = new Intent(PromotionWebView.this, PromotionWebView.class);
        promotionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        promotionIntent.putExtra("webviewRequestBundle", bundle);
        promotionIntent.putExtra("trigger", mTrigger);
        promotionIntent.putExtra("promotionId", mPromotionId);
        // getQueryParameter already decodes once, so Uri.decode decodes a second time; a frame
        // value encoded twice in the link arrives as plain JSON.
        promotionIntent.putExtra("frameJson", Uri.decode(uri.getQueryParameter("frame")));
        promotionIntent.putExtra("frameType", uri.getQueryParameter("frameType"));
        promotionIntent.putExtra("isDerived", true);
        startActivity(promotionIntent);
    }

    private void openWeblinkOnNewActivity(String value) {
        // A null or empty target does nothing; otherwise the system opens the URL with
        // ACTION_VIEW.
        if (Validator.includeNullObjectOrEmptyString(value)) {
            return;
        }
        Intent LinkActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
        startActivity(LinkActivity);
    }

    /**
     * closeCurrentWindow is read as the string form of the option, and a missing option means
     * true. Example: true or "true" closes on return, while "yes" gives false. With no options
     * object, mCloseCurrentWindow keeps its value.
     */
    private void openDeeplink(String deeplinkUrl, String externalUrl, JSONObject options) throws JSONException {
        if (options != null) {
            String closeCurrentWindow = null;
            if (options.opt("closeCurrentWindow") != null) {
                closeCurrentWindow = options.opt("closeCurrentWindow").toString();
            }
            mCloseCurrentWindow = Boolean.valueOf(closeCurrentWindow == null ? "true" : closeCurrentWindow);
        }

        // The fallback URL is tried only when the deeplink is empty or LinkActionManager throws.
        if(!openDeeplinkInternal(mContext, deeplinkUrl)){
            openDeeplinkInternal(mContext, externalUrl);
        }
    }

    private void openDeeplink(String value) {

        Uri uri = Uri.parse(value);
        String androidScheme = uri.getQueryParameter("androidScheme");
        String googleplayUrl = uri.getQueryParameter("googleplayUrl");
        String closeCurrentWindow = uri.getQueryParameter("closeCurrentWindow");
        mCloseCurrentWindow = Boolean.valueOf(closeCurrentWindow == null ? "true" : closeCurrentWindow);

        if(!openDeeplinkInternal(mContext, androidScheme)){
            openDeeplinkInternal(mContext, googleplayUrl);
        }
    }

    /**
     * Returns false for a null or empty URL or when opening throws, and true otherwise; callers
     * use false to move on to a fallback.
     */
    private boolean openDeeplinkInternal(Context context, String uri) {
        if (Validator.includeNullObjectOrEmptyString(uri)) {
            return false;
        }
        try {
            LinkActionManager.openDeeplink(context, uri);
            return true;
        } catch (Exception e) {
            Log.i("PromotionWebView", "unable to open deeplink with url: " + uri + " : " + e.getMessage());
            return false;
        }
    }

    private void goBackAction(WebView webView) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Runs on every close path here: close button, checkbox, close link, bridge close-window and
     * key presses. A DBException is only logged, and closing continues.
     */
    private void doBeforeFinishActivity() {

        if(mCheckboxIsChecked) {

            try {
                mDBManager.updateWebViewHide(mTrigger, mPromotionId, Trigger.HIDE);
            } catch (DBException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {

            try {
                mDBManager.updateWebViewHide(mTrigger, mPromotionId, Trigger.SHOW);
            } catch (DBException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the header, so the title does not
     * shift.
     */
    private void updateBackButtonVisibility() {
        if (mBackButton != null && mWebView.canGoBack()) {
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            if(mBackButton != null)
            mBackButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with WebView history navigates the page and consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            goBackAction(mWebView);
            return true;
        }

        // This also runs for every other key press, not only back, before default handling, which
        // finishes the activity for back.
        doBeforeFinishActivity();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs load errors through sendNeloLog, keeps the back button in sync, and routes the page's
     * navigation requests.
     */
    private class PromotionWebViewClient extends WebViewClient {

        private static final String TAG = "PromotionWebViewClient";

        public PromotionWebViewClient() {}

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // The request-based error details exist only from API 23; below that only the legacy
            // overload further down reports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                updateBackButtonVisibility();
                // only supported in api level >= 23
                String msg = "PromotionWebViewClient onReceivedError " + error.getErrorCode() + ", " + error.getDescription() + ", " + request.getUrl();
                Log.e(TAG, msg);
                NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(), NeloLog.Level.ERROR.toString(), msg, null);
            }

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String msg = "PromotionWebViewClient onReceivedHttpError " + errorResponse.getStatusCode() + ", " + errorResponse.getReasonPhrase() + ", " + request.getUrl();
                updateBackButtonVisibility();
                // Favicon failures still update the back button but are not logged or reported.
                if (!request.getUrl().toString().contains("favicon.ico")) {
                    Log.e(TAG, msg);
                    NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(), NeloLog.Level.ERROR.toString(), msg, null);
                }
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            String msg = "PromotionWebViewClient onReceivedError " + errorCode + ", " + description + ", " + failingUrl;
            Log.e(TAG, msg);
            updateBackButtonVisibility();
            NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(), NeloLog.Level.ERROR.toString(), msg, null);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            if (handler != null) {
                // reject pages whose certificate failed validation
                handler.cancel();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PromotionWebView.this);
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                        finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                        finish();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The WebView is made visible as soon as any page starts loading.
            view.setVisibility(View.VISIBLE);
            updateBackButtonVisibility();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page, not only the first; the frame becomes visible and the progress
            // bar, if the layout has one, is removed.
            mFrameLayout.setVisibility(View.VISIBLE);
            updateBackButtonVisibility();
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            super.onPageFinished(view, url);
        }

        /**
         * Checks run in order. A repeat of urlLoading is dropped and logged at INFO. A redirect is
         * loaded directly without touching urlLoading. line3rdp hosts applink, link, templatelink
         * (channel=webview only), videolink and close are handled in-app. Schemes outside
         * ALLOW_SCHEMES are handed to other apps. Anything else is loaded.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if(urlLoading.equals(url)){
                NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(), NeloLog.Level.INFO.toString(), "PromotionWebViewClient shouldOverrideUrlLoading ignored " + url, null);
                return true;
            }else if (request.isRedirect()){
                view.loadUrl(url);
                return true;
            }

            urlLoading = url;

            Uri uri = Uri.parse(url);
            if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("applink")) {
                openDeeplink(url);
                return true;
            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("link")) {
                openWeblinkOnNewActivity(uri.getQueryParameter("url"));
                return true;
            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("templatelink")) {
                String channel = uri.getQueryParameter("channel");
                // A templatelink with any other channel has no early return and falls through to
                // the normal load below.
                if("webview".equals(channel)) {
                    openTemplateLinkOnNewActivity(uri);
                    return true;
                }
            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("videolink")) {
                String videoURL = uri.getQueryParameter("url");
                // A missing or empty url still consumes the link, but nothing opens.
                if(videoURL != null && !videoURL.equals("")) {
                    Intent videoActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
                    startActivity(videoActivity);
                }
                return true;
            } else if(uri.getScheme().equals("line3rdp") && uri.getHost().equals("close")) {
                doBeforeFinishActivity();
                finish();
                return true;
            } else if (!LinkActionManager.ALLOW_SCHEMES.contains(uri.getScheme())) {
                openDeeplinkInternal(mContext, url);
                return true;
            }

            // The URL goes to loadUrl, and false is also returned, so the WebView continues the
            // navigation as well.
            view.loadUrl(url);

            // allow the same URL to be loaded again after a short delay
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    urlLoading = "";
                }
            }, 500L);

            return false;
        }

        /**
         * Legacy overload used before API 24. It has no redirect check; instead, once the view has
         * history, an allowed scheme is loaded directly before urlLoading is set.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(urlLoading.equals(url)){
                NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(), NeloLog.Level.INFO.toString(), "PromotionWebViewClient shouldOverrideUrlLoading ignored " + url, null);
                return true;
            }

            if (view.canGoBack() && LinkActionManager.ALLOW_SCHEMES.contains(Uri.parse(url).getScheme())) {
                view.loadUrl(url);
                return true;
            }
            urlLoading = url;

            Uri uri = Uri.parse(url);
            if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("applink")) {
                openDeeplink(url);
                return true;
            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("link")) {
                openWeblinkOnNewActivity(uri.getQueryParameter("url"));
                return true;
            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("templatelink")) {
                String channel = uri.getQueryParameter("channel");
                if("webview".equals(channel)) {
                    openTemplateLinkOnNewActivity(uri);
                    return true;
                }
            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("videolink")) {
                String videoURL = uri.getQueryParameter("url");
                if(videoURL != null && !videoURL.equals("")) {
                    Intent videoActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
                    startActivity(videoActivity);
                }
                return true;
            }else if(uri.getScheme().equals("line3rdp") && uri.getHost().equals("close")) {
                doBeforeFinishActivity();
                finish();
                return true;
            }else if (!LinkActionManager.ALLOW_SCHEMES.contains(uri.getScheme())) {
                openDeeplinkInternal(mContext, url);
                return true;
            }

            view.loadUrl(url);

            // allow the same URL to be loaded again after a short delay
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    urlLoading = "";
                }
            }, 500L);

            return false;
        }
    }

    @Override
    protected void onDestroy() {

        // Cleanup runs only when the activity is really finishing, not when it is destroyed for a
        // configuration change.
        if(this.isFinishing()) {
            if(!mIsDerived){
                // Only the first window signals completion, with the key it was launched with.
                ActivityRunnableHolder.getInstance().completed(mCallbackKey);
            }
            if(mWebView != null) {
                imageCache.destroy();
                mWebView.destroy();
                mWebView = null;
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the launching intent's extras under the key that init reads back on recreation.
        outState.putBundle("bundle", getIntent().getExtras());
    }

    //dialog 화면
    public Dialog dialogAlert(String message, final String code, final JsResult jsResult){

        // Not cancelable, so the page's alert ends only through OK, which confirms the JsResult.
        // Event dialogs pass no result and are just dismissed.
        return new AlertDialog.Builder(mContext).setCancelable(false)
                .setTitle(LocalizationHelper.DialogTitle.Alarm(mCache.getLangCode(mContext).toLowerCase()))
                .setMessage(message)
                .setPositiveButton(LocalizationHelper.Button.Ok(mCache.getLangCode(mContext).toLowerCase()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsResult != null) {
                            jsResult.confirm();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }

    public Dialog dialogConfirm(String message, final String code, final JsResult jsResult){
        // Yes confirms (the page's confirm() returns true) and No cancels (it returns false). With
        // no JsResult, Yes only dismisses.
        return new AlertDialog.Builder(mContext).setCancelable(false)
                .setTitle(LocalizationHelper.DialogTitle.Confirm(mCache.getLangCode(mContext).toLowerCase()))
                .setMessage(message)
                .setPositiveButton(LocalizationHelper.Button.Yes(mCache.getLangCode(mContext).toLowerCase()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsResult != null) {
                            jsResult.confirm();
                        }
                    }
                })
                .setNegativeButton(LocalizationHelper.Button.No(mCache.getLangCode(mContext).toLowerCase()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsResult != null) {
                            jsResult.cancel();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }

    public Dialog dialogPrompt(String message, String code, final JsPromptResult jsPromptResult){

        // The typed text is returned as the prompt result.
        final EditText input = new EditText(mContext);

        // Not cancelable and with only an OK button, so the prompt always ends by confirming with
        // the EditText's contents.
        return new AlertDialog.Builder(mContext).setCancelable(false)
                .setTitle(LocalizationHelper.DialogTitle.Input(mCache.getLangCode(mContext).toLowerCase()))
                .setMessage(message).setView(input)
                .setPositiveButton(LocalizationHelper.Button.Ok(mCache.getLangCode(mContext).toLowerCase()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsPromptResult != null) {
                            jsPromptResult.confirm(input.getText().toString());
                        }
                    }
                })
                .create();
    }

}
