package com.syvimex.webctrl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.ScrollWebView;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.Home;
import com.syvimex.home.AppConfig;
import com.syvimex.home.SearchSuggestions;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.PictureLoadListener;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Holds all panel state on one instance; handler posts view changes from the loadPage worker
 * thread back to the main looper, and the semaphore fields link that thread to the page-finish
 * listeners.
 */
public class SearchWebPanel {
    /**
     * Background view that shows the browsed page; close sets it to null, and initBgWebView looks
     * it up again from rootView on the next showWithUrl.
     */
    ScrollWebView bgWebView;
    /**
     * initBgWebView first assigns an unattached bar, and initMainWebView, which runs after it,
     * replaces it with the layout's bar, so both chrome clients end up updating the layout's bar.
     */
    ProgressBar progressBar;
    RelativeLayout titleView = null;

    ImageView closeViewButton;
    /**
     * Controller wrapping bgWebView; created in initBgWebView and used by loadPage for the second
     * load and by notifyDevReady.
     */
    OhaWebViewCtrl bgController = null;
    Context context;
    String query;
    private Handler handler;
    private View rootView;
    private LayoutInflater inflater;
    private ViewGroup container;
    private SharedPreferences prefs;
    /**
     * Starts as PageCallback2.NONE, so the JS interfaces and command handlers can call it before
     * setWebCallback without a null check.
     */
    private FragmentOhaWebCtrl.PageCallback2 webCallback = FragmentOhaWebCtrl.PageCallback2.NONE;

    ImageView forwardButton;
    ImageView backButton;
    ImageView closeButton;
    private RelativeLayout errorLayout = null;
    private TextView settingButton = null;
    private TextView reloadButton = null;
    /**
     * Page key passed to the cookie store for commands from the main view; background-view cookies
     * use -1 instead.
     */
    int pageId = 100;
    public WebView webView = null;
    OhaWebViewCtrl mainController = null;
    String bodySizeMode = "";
    /**
     * Share of the parent's height or width given to the main view in bar modes; keeps its
     * previous value when a bodySize command has no third part.
     */
    int bottomBarPercent = 20;
    /**
     * True while the main view is shrunk to a bar or corner; the background scroll listener only
     * shows or hides the main view while it is set.
     */
    private boolean hasBar = false;
    /**
     * Bounds of the main view measured after its first layout in initMainWebView; bodySize
     * commands size the bars from these.
     */
    int viewLeft;
    int viewTop;
    int viewRight;
    int viewBottom;
    /**
     * Margins of the main view at first layout; the full mode restores them and bar modes reuse
     * some sides.
     */
    ViewGroup.MarginLayoutParams originalParams;

    /**
     * Receives one onClose call from close before the views are torn down.
     */
    public static interface CloseListener {
        void onClose();
    }

    /**
     * Finds all views in the inflated layout but does not call setupSearchView; searchText,
     * searchEdit and searchCloseButton stay null until updateButtons runs in search mode.
     */
    public SearchWebPanel(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_web_ctrl, null);
        titleView = (RelativeLayout) rootView.findViewById(R.id.rlTitleView);
        closeButton = (ImageView) rootView.findViewById(R.id.id_ivClose);
        closeViewButton = (ImageView) rootView.findViewById(R.id.id_ivCloseView);
        forwardButton = (ImageView) rootView.findViewById(R.id.action_forword);
        backButton = (ImageView) rootView.findViewById(R.id.action_backword);
        searchView = (SearchView) rootView.findViewById(R.id.id_searchView);
        suggestionList = (ListView) rootView.findViewById(R.id.lvSearcText);
        // The suggestion list stays hidden until onQueryTextChange gets non-empty text.
        suggestionList.setVisibility(View.INVISIBLE);
        suggestionProvider = new SearchSuggestions(context);

        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                suggestionList.setVisibility(View.INVISIBLE);
                // Reads the clicked entry from the provider's suggestions list rather than from
                // the adapter, so that list must be in the same order as the array last passed to
                // setSuggestions.
                String sitem = suggestionProvider.suggestions.get(position);
                // When a search-engine label is clicked, the typed text goes into query and the
                // label goes to navigateTo. A label is not a valid URL, so navigateTo's catch
                // branch picks that engine and searches for query, e.g. "cats" with the Google
                // label loads the Google URL ending in q=cats.
                if (sitem.equals(context.getString(R.string.baidu_search)) || sitem.equals(context.getString(R.string.google_search))) {
                    query = searchText.getText().toString();
                    navigateTo(sitem);
                } else {
                    query = sitem;
                    navigateTo(query);
                    query = "";
                    searchView.setQuery("", false);
                    onSearchBlur();
                }
            }
        });
    }

    /**
     * Loads u as an address when it parses as a URL, otherwise runs a web search for the field
     * query. Callers must set query beforehand, since the search branch ignores u except to
     * compare it with the engine labels.
     */
    private void navigateTo(String u) {
        // Dropping focus fires the edit's focus listener, which calls onSearchBlur.
        searchView.clearFocus();
        try {
            if (u.contains("www") && Patterns.WEB_URL.matcher(u).matches() && u.indexOf("http") == -1) {
                query = "http://" + u;
                // Built only to validate; a MalformedURLException jumps to the search branch.
                new URL(query);
            } else {
                new URL(u);
                query = u;
            }
            // An empty engine prefix makes loadPage load query as the full URL.
            loadPage("", query);
            // Clears the stored text and the search box once the load has been handed to the
            // worker thread.
            query = "";
            searchView.setQuery("", false);
            onSearchBlur();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            String google_search = context.getString(R.string.google_search);
            String baidu_search = context.getString(R.string.baidu_search);
            Configuration config = context.getResources().getConfiguration();
            // Google is the default engine; an explicit Baidu label overrides it, and so does a
            // China locale or AppPreferences.inChina when the text is not a label.
            String search_engine_url = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=";
            if (u.equals(baidu_search)) {
                search_engine_url = "http://www.baidu.com/s?wd=";
            } else if (u.equals(google_search)) {
            } else if (config.locale.equals(Locale.CHINA) || AppPreferences.inChina) {
                search_engine_url = "http://www.baidu.com/s?wd=";
            }
            // The search text is URI-encoded before being appended, e.g. "a b" becomes "a%20b".
            loadPage(search_engine_url, Uri.encode(query));
            query = "";
            searchView.setQuery("", false);
            onSearchBlur();
        }
    }

    private void initHook() {
    }

    /**
     * Restyles the platform SearchView by looking up its internal views through framework ids and
     * private fields through reflection. It runs from updateButtons each time the panel is shown
     * in search mode, and sets the searchCloseButton, searchText and searchEdit fields.
     */
    void setupSearchView() {
        // Expands the view so the text box is always shown, then clears focus so the keyboard does
        // not open on show.
        searchView.setIconified(false);
        searchView.setFocusable(true);
        searchView.clearFocus();

        int searchMagIconId = context.getResources().getIdentifier("android:id/search_mag_icon", null, null);
        searchView.setPadding(0, 0, 0, 0);

        // The magnifier icon is collapsed to zero size and GONE so the text starts at the left
        // edge.
        ImageView searchIcon = (ImageView) searchView.findViewById(searchMagIconId);
        searchIcon.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams params = searchIcon.getLayoutParams();
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        searchIcon.setVisibility(View.GONE);

        // Returning false lets the default long-press handling run.
        searchView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Reads the private mSearchPlate field to paint the plate white; if the field does not
        // exist the stack trace is printed and styling continues.
        try {
            Field mSearchPlate = SearchView.class.getDeclaredField("mSearchPlate");
            mSearchPlate.setAccessible(true);
            LinearLayout mSearchPlateView = (LinearLayout) mSearchPlate.get(searchView);
            mSearchPlateView.setBackgroundColor(Color.WHITE);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {

        }

        // The close button and text field are only customised when the platform search plate is
        // found under this id.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            int searchBtnId = searchPlate.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
            searchCloseButton = (ImageView) searchPlate.findViewById(searchBtnId);
            searchCloseButton.setImageResource(R.drawable.clear_s);
            ViewGroup.LayoutParams sbParams = searchCloseButton.getLayoutParams();

            int searchSrcTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            // Stored so the suggestion click handler can read the typed text.
            searchText = (TextView) searchPlate.findViewById(searchSrcTextId);
            ViewGroup.LayoutParams txtparams = searchText.getLayoutParams();

            if (searchText != null) {
                searchText.setLongClickable(true);
                searchText.setTextIsSelectable(true);
                searchText.setTextColor(0xFF000000);
                searchText.setHintTextColor(0xFF888888);
                searchText.setGravity(Gravity.LEFT);
                searchText.setGravity(Gravity.CENTER_VERTICAL);
                searchText.setCursorVisible(true);

                searchText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
            }

            // Same view as searchText, kept as an EditText for focusSearch and the focus listener.
            EditText queryText = (EditText) searchPlate.findViewById(searchSrcTextId);
            searchEdit = queryText;
            if (searchEdit != null) {
                searchEdit.setSelection(0);

                try {
                    searchEdit.setLongClickable(true);
                    searchEdit.setTextIsSelectable(true);
                    try {
                        // Setting the private cursor drawable resource to 0 makes the platform
                        // draw the cursor in the text colour; any reflection failure is ignored
                        // and the default cursor stays.
                        Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                        f.setAccessible(true);
                        f.set(searchEdit, 0);
                    } catch (Exception e) {

                    }

                    searchEdit.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });

                    // Gaining focus opens the soft keyboard through focusSearch; losing focus
                    // calls onSearchBlur.
                    searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                focusSearch();
                            else
                                onSearchBlur();
                        }
                    });
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Looks up and configures both WebViews for a new show. The background view must be set up
     * before the main view so that progressBar ends up as the layout's bar.
     */
    public void initViews() {
        final Context context = this.context;
        SharedPreferences.Editor editor = (prefs = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE)).edit();

        initBgWebView();
        initMainWebView();
        initHook();
    }

    /**
     * Starts the two-stage load for search_engine_url + query. It returns at once; a worker thread
     * does the blocking waits and loads both pages through their controllers.
     */
    public void loadPage(String search_engine_url, String query) {
        String url = search_engine_url + query;
        bgController.SetIsSaveCache(false);
        bgController.SetIsSaveCache(false);

        // Zero permits, so the worker's acquire blocks until the background listener's onWebFinish
        // releases it after the page finishes, or loadTimeout does so after 10 seconds.
        final Semaphore loadSemaphore = new Semaphore(0);
        final Runnable loadTimeout = new Runnable() {
            @Override
            public void run() {
                loadSemaphore.release();
            }
        };
        handler.postDelayed(loadTimeout, 10000L);
        // Published in a field so webViewListenerBg can release this load's semaphore.
        bgLoadSemaphore = loadSemaphore;

        // Runs off the main thread because it blocks on semaphores; view changes inside are posted
        // back through handler.
        new Thread(new MessageTask(url) {
            @Override
            public void run() {
                String urlcontrol = message;
                if (urlcontrol.contains("default.html")) {
                    urlcontrol = urlcontrol.substring(0, urlcontrol.lastIndexOf("/"));
                }
                try {
                    // The config location starts at the first "http"; if there is none,
                    // substring(-1) throws and the outer catch skips both loads, leaving the wait
                    // to end by timeout.
                    OhaConfig config = new OhaConfig(context, urlcontrol.substring(urlcontrol.indexOf("http")), "oha_controller_options.txt");
                    String modelName = ((Home) context).homeManager.modelName;
                    // Used as the controller switch only when config.load fails; otherwise the
                    // config's oha_controller_on value replaces it.
                    boolean iscontrol = modelName.startsWith("&");
                    boolean success = false;
                    String url = "";
                    try {
                        config.load();
                        iscontrol = config.getBool("oha_controller_on");
                        success = true;
                        // The controller URL is read only when controllerUrlEnabled; a non-empty
                        // default from getDefaultHtmlUrl takes precedence over the configured
                        // value.
                        if (AppConfig.controllerUrlEnabled) {
                            url = config.getString("oha_controller_url");
                            String defaultUrl = OhaConfig.getDefaultHtmlUrl(url, modelName, iscontrol);
                            if (defaultUrl.length() > 0) {
                                url = defaultUrl;
                            }
                        }
                        if (AppConfig.verboseLogging) {
                            Log.i(AppConfig.logTag, "oha_controller_on=" + iscontrol);
                            Log.i(AppConfig.logTag, "oha_controller_URL=" + url);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(AppConfig.logTag, e.getMessage());
                        if (AppConfig.controllerUrlEnabled && iscontrol && url.length() == 0)
                            url = OhaConfig.getDefaultHtmlUrl(url, modelName, iscontrol);
                    }

                    // Reset before a new load so isPageFinished in the main listener reflects this
                    // load only.
                    mainController.ResetPageFinished();
                    // The main page is loaded only when the config loaded, enables the controller,
                    // has JSON content and yields a URL; otherwise the main view is hidden.
                    if (success && iscontrol && config.jsonString.length() > 0 && url.length() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null)
                                    webView.setVisibility(View.VISIBLE);
                            }
                        });
                        // Same wait pattern as the background load: the main listener releases it
                        // once the page finishes, or mainLoadTimeout does so after 10 seconds.
                        final Semaphore mainSemaphore = new Semaphore(0);
                        final Runnable mainLoadTimeout = new Runnable() {
                            @Override
                            public void run() {
                                mainSemaphore.release();
                            }
                        };
                        handler.postDelayed(mainLoadTimeout, 10000L);
                        mainLoadSemaphore = mainSemaphore;
                        // The model name is read again just before the load so the event carries
                        // the current value.
                        String latestModelName = ((Home) context).homeManager.modelName;
                        mainController.runUrlLoadNetwork(url, false);
                        try {
                            if (AppConfig.verboseLogging)
                                Log.i(AppConfig.logTag, "view_oha_web._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                            mainSemaphore.acquire(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Cancels the pending timeout once the wait has ended.
                        handler.removeCallbacks(mainLoadTimeout);
                        // Double quotes in the config JSON are escaped so it can sit inside a
                        // script string, e.g. {"a":1} becomes {\"a\":1}.
                        final String[] args = {
                                "D" + ((Home) context).homeManager.currentDeviceId,
                                "S" + latestModelName,
                                "S" + config.jsonString.replace("\"", "\\\"")
                        };
                        try {
                            if (mainController != null) {
                                mainController.runJavaCmd("OHA_DevReady", args);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    webView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                    // The background page is loaded only after the main page handshake, using the
                    // full requested URL in message.
                    bgController.ResetPageFinished();
                    bgController.runUrlLoadNetwork(message, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (AppConfig.verboseLogging)
                        Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : " + e.toString());
                }
                try {
                    if (AppConfig.verboseLogging)
                        Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                    // Waits for the background page to finish or for the 10-second timeout.
                    loadSemaphore.acquire(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(loadTimeout);
                if (AppConfig.verboseLogging)
                    Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);done ");
                try {
                    // Short pause after the background load before the background page is sent its
                    // ready event.
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notifyDevReady();
            }
        }).start();
    }

    /**
     * Default handler with no behaviour; the swift calls from both WebViews' JS interfaces go to
     * whatever setJsHandler installed.
     */
    private CommandHandler jsHandler = new CommandHandler() {
        @Override
        public String runCommand(String command) {
            return null;
        }

        @Override
        public void writeBytes(int sessionId, byte[] buf) {
        }

        @Override
        public String readValue(int sessionId, byte cmdMajor, byte cmdSub, int cmdExt) {
            return null;
        }

        @Override
        public void sendTest(String html) {

        }

        @Override
        public void swift() {

        }

        @Override
        public void stopPolling() {

        }
    };

    public void setJsHandler(CommandHandler jsHandler) {
        this.jsHandler = jsHandler;
    }

    public void setManualCallback(PictureLoadListener listener) {

    }

    public void setWebCallback(FragmentOhaWebCtrl.PageCallback2 callback) {
        this.webCallback = callback;
    }

    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }


    /**
     * Wires the title bar for the current mode; does nothing when enabled is false. Search mode
     * sets up the search box and the back, forward and close buttons; otherwise the title bar is
     * hidden and only the floating close button is shown.
     */
    public void updateButtons() {
        if (!enabled)
            return;
        if (searchMode) {
            setupSearchView();
            // The query listener is attached after setupSearchView has restyled the view.
            searchView.setOnQueryTextListener(queryListener);
            if (!hasQuery)
                forwardButton.setVisibility(View.INVISIBLE);

            hideSearch();
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goForward();
                }
            });
            forwardButton.setVisibility(View.GONE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });

            closeButton.bringToFront();
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        } else {
            // Without search mode the floating close button is brought above the WebViews so it
            // stays tappable.
            closeViewButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            closeViewButton.bringToFront();
            closeViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }

    public void setSuggestions(Object[] suggestions) {
        // The array is shown in the platform's single-line list layout; items show through
        // toString.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context.getApplicationContext(), android.R.layout.simple_expandable_list_item_1, suggestions);
        suggestionList.setAdapter(adapter);
    }

    /**
     * Steps back in the background history first, then in the main history. It returns false as
     * soon as a back step leaves a page other than about:blank. Otherwise it closes the panel and
     * returns true, and it also returns true when the panel is not showing.
     */
    public boolean onBack() {
        if (showing) {
            if (bgWebView.canGoBack() && (!bgWebView.getUrl().equals("about:blank"))) {
                bgWebView.goBack();
                if (!bgWebView.getUrl().equals("about:blank"))
                    return false;
            }
            if (webView.canGoBack() && (!webView.getUrl().equals("about:blank"))) {
                webView.goBack();
                if (!webView.getUrl().equals("about:blank"))
                    return false;
            }
            close();
        }
        return true;
    }

    void hideSearch() {

    }

    /**
     * Sends OHA_DevReady with the current device id and model name to the background page on a new
     * thread; exceptions from the controller are printed and dropped.
     */
    void notifyDevReady() {
        final String[] args = {
                "D" + ((Home) context).homeManager.currentDeviceId,
                "S" + ((Home) context).homeManager.modelName
        };
        new Thread(new DevReadyTask("OHA_DevReady", args) {
            @Override
            public void run() {
                //通知bg页面
                try {
                    if (bgController != null) {
                        bgController.runJavaCmd(eventName, args);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    ImageView searchCloseButton;
    TextView searchText;
    String lastErrorUrl = "";

    EditText searchEdit = null;
    boolean hasQuery = false;
    ListView suggestionList;
    boolean enabled = true;
    boolean searchMode = false;
    // Releases the wait on the main page load when it times out
    Runnable mainTimeout = new Runnable() {
        @Override
        public void run() {
            if (mainLoadSemaphore != null) {
                mainLoadSemaphore.release();
            }
        }
    };
    /**
     * 是否显示
     */
    public boolean showing = false;


    /**
     * Gives the search field focus and opens the soft keyboard for it; does nothing until
     * setupSearchView has found the field.
     */
    public void focusSearch() {
        if (searchEdit != null) {
            EditText query = searchEdit;
            query.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(query, 0);
        }
    }

    public void onSearchBlur() {
    }

    /**
     * 显示
     *
     * @param container   控件
     * @param url         url
     * @param search_tool how is search link process
     */
    public void show6(ViewGroup container, String url, String search_tool) {
        showWithUrl(container, url, search_tool, false);
    }

    private Semaphore mainLoadSemaphore = null;
    // Releases the wait on the background page load when it times out
    Runnable bgTimeout = new Runnable() {
        @Override
        public void run() {
            if (bgLoadSemaphore != null)
                bgLoadSemaphore.release();
        }
    };
    private Semaphore bgLoadSemaphore = null;


    /**
     * Attaches the panel and loads url, or a search for it. A second call while showing returns at
     * once, so rootView is never added to a container twice.
     */
    public void showWithUrl(ViewGroup container, final String url, final String search_tool, boolean hideNav) {
        if (showing) {
            return;
        }
        initViews();
        this.container = container;
        showing = true;
        container.addView(rootView);
        // Web addresses load as given. Other text becomes a Baidu query for the Baidu label, stays
        // raw for an empty search_tool, or becomes a Google query otherwise; e.g. "cats" with an
        // empty tool reaches navigateTo as "cats", fails URL parsing and is searched with the
        // default engine.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            currentUrl = url;
        } else {
            if (search_tool.equals(context.getString(R.string.baidu_search))) {
                currentUrl = "http://www.baidu.com/s?wd=" + url;
            } else if (search_tool.equals("")) {
                currentUrl = url;
            } else {
                currentUrl = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=" + url;
            }
            // hasQuery only changes for non-URL input and decides in updateButtons whether the
            // forward button starts invisible.
            if (url.equals("")) {
                hasQuery = false;
            } else {
                hasQuery = true;
            }
        }

        // Buttons are wired before navigation so setupSearchView has found the search views before
        // navigateTo uses searchView.
        updateButtons();
        // Clears the previous show's history so back navigation cannot return to its pages.
        bgWebView.clearHistory();
        bgWebView.clearView();
        query = currentUrl;
        navigateTo(query);
        showing = true;
    }

    public String onWebClick(boolean isBackgroundView, int sessionId, String buf1, String buf2, String url) {
        if (AppConfig.verboseLogging) {
            if (isBackgroundView)
                Log.i(OhaOptions.logTag, sessionId + "FragmentOhaWebCtrl.onWebClick bg:" + url);
            else
                Log.i(OhaOptions.logTag, sessionId + "usermanual web view.onWebClick normal:" + url);
        }

        // Answered with null without reaching getSetting.
        if (url.startsWith("oha://apiTag")) {
            return null;
        } else if (url.startsWith("oha://showToast_")) {
            String[] args = url.split("_");
            if (args.length >= 2) {
                try {
                    String message = URLDecoder.decode(args[1], "utf-8");
                    handler.post(new MessageTask(message) {
                        @Override
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (url.startsWith("oha://bodySize_")) {
            // Layout commands are ignored when they come from the background view.
            if (isBackgroundView)
                return null;
            //oha://bodySize_bottomBar_30
            //oha://bodySize_full
            //oha://bodySize_rightBar_30
            //oha://bodySize_corner
            String[] args = url.split("_");
            if (args.length >= 2) {
                bodySizeMode = args[1];
                if (args.length >= 3)
                    bottomBarPercent = Integer.parseInt(args[2]);
                handler.post(new MessageTask("", isBackgroundView) {
                    @Override
                    public void run() {
                        // Starts from the main view's current margins, so an unknown mode leaves
                        // the layout and hasBar unchanged.
                        ViewGroup.MarginLayoutParams params1av = new ViewGroup.MarginLayoutParams(webView.getLayoutParams());
                        int left = params1av.leftMargin;
                        int top = params1av.topMargin;
                        int right = params1av.rightMargin;
                        int bottom = params1av.bottomMargin;
                        // indexOf(...) == 0 is a prefix test, so "fullscreen" also selects full.
                        if (bodySizeMode.indexOf("full") == 0) {
                            if (flag)
                                return;
                            // Needs originalParams, which is only set once the layout runnable in
                            // initMainWebView has run.
                            left = originalParams.leftMargin;
                            top = originalParams.topMargin;
                            right = originalParams.rightMargin;
                            bottom = originalParams.bottomMargin;
                            barMode = false;
                            hasBar = false;
                        } else if (bodySizeMode.indexOf("corner") == 0) {
                            // With viewBottom 1000 and viewRight 600 the top margin is 800 and the
                            // left margin 480, leaving the main view in the lower-right corner.
                            top = viewBottom * 8 / 10;
                            left = viewRight * 8 / 10;
                            right = originalParams.rightMargin;
                            bottom = originalParams.bottomMargin;
                            barMode = true;
                            hasBar = true;
                        } else if (bodySizeMode.indexOf("bottomBar") == 0) {
                            // With bottomBarPercent 30 and viewBottom 1000 the top margin is 700,
                            // so the main view covers the bottom 30 percent.
                            top = viewBottom * (100 - bottomBarPercent) / 100;
                            left = originalParams.leftMargin;
                            right = originalParams.rightMargin;
                            bottom = originalParams.bottomMargin;
                            barMode = true;
                            hasBar = true;
                        } else if (bodySizeMode.indexOf("topBar") == 0) {
                            left = viewLeft;
                            top = viewTop;
                            right = originalParams.rightMargin;
                            // Mirror of bottomBar: with 30 percent and viewBottom 1000 the bottom
                            // margin is 700, so the view keeps the top 30 percent.
                            bottom = viewBottom * (100 - bottomBarPercent) / 100;
                            barMode = true;
                            hasBar = true;
                        } else if (bodySizeMode.indexOf("leftBar") == 0) {
                            top = originalParams.topMargin;
                            left = originalParams.leftMargin;
                            // The right margin takes (100 - percent) percent of the width, leaving
                            // the bar on the left.
                            right = viewRight * (100 - bottomBarPercent) / 100;
                            bottom = originalParams.bottomMargin;
                            barMode = true;
                            hasBar = true;
                        } else if (bodySizeMode.indexOf("rightBar") == 0) {
                            // The left margin takes (100 - percent) percent of the width, leaving
                            // the bar on the right.
                            left = viewRight * (100 - bottomBarPercent) / 100;
                            top = viewTop;
                            right = originalParams.rightMargin;
                            bottom = originalParams.bottomMargin;
                            barMode = true;
                            hasBar = true;
                        }
                        params1av.setMargins(left, top, right, bottom);
                        // Converted to RelativeLayout params through the margin-params constructor
                        // so the new margins carry over.
                        RelativeLayout.LayoutParams params2av = new RelativeLayout.LayoutParams(params1av);
                        webView.setLayoutParams(params2av);
                    }
                });
            }
            return null;
        } else if (url.compareTo("oha://updateUrl") == 0) {
            return null;
        } else if (url.indexOf("oha://cookie") == 0) {
            String[] args = url.replace("_", "_@").split("_");
            for (int j = 0; j < args.length; j++) {
                args[j] = args[j].substring(1, args[j].length());
                if (AppConfig.verboseLogging)
                    Log.d("oha web view", "cookie sub string " + j + ":" + args[j]);
            }
            if (AppConfig.verboseLogging)
                Log.d("oha web view", url + " : begin");
            // Four parts: write stores value args[3] under key args[2], keyed by view kind and
            // pageId. read returns the stored value, or the default args[3] when the stored text
            // contains "null".
            if (args.length == 4) {
                if (args[1].indexOf("write") == 0)//存储cookie
                {
                    if (SettingsStore.addCookie(isBackgroundView, pageId, args[2], args[3])) {
                        if (AppConfig.verboseLogging)
                            Log.d("oha web view", url + " : ok");
                    } else {
                        if (AppConfig.verboseLogging)
                            Log.d("oha web view", url + " : fail");
                    }
                } else if (args[1].indexOf("read") == 0) {
                    String cook = SettingsStore.getCookie(isBackgroundView, pageId, args[2]);
                    if (AppConfig.verboseLogging)
                        Log.d("oha web view", url + " : " + cook);
                    if (cook.indexOf("null") >= 0) {
                        return args[3];
                    } else {
                        return cook;
                    }
                }
            }
            // Three parts: removes the key args[2].
            if (args.length == 3) {
                if (args[1].indexOf("remove") == 0)//刪除cookie
                {
                    SettingsStore.removeCookie(isBackgroundView, pageId, args[2]);
                }
            }
            // Two parts: clears every cookie for this view kind and pageId.
            if (args.length == 2) {
                if (args[1].indexOf("removeAll") == 0)//刪除所有cookie
                {
                    SettingsStore.clearCookieList(isBackgroundView, pageId);
                }
            }
            return null;
        } else if (url.indexOf("oha://ohaUI") == 0) {
            if (isBackgroundView) {
                if (AppConfig.verboseLogging)
                    Log.d("", "RunDevReadyBg by oha://ohaUI");
            }
        }
        // Unhandled URLs, toasts and ohaUI reach the host callback with page -1 and the host's
        // current setting key.
        return webCallback.getSetting(-1, ((Home) context).homeManager.settingKey, url);
    }

    /**
     * 关闭
     */
    public void close() {
        // showing is cleared first, so a nested close (from the background listener when
        // about:blank finishes) returns immediately.
        if (showing) {
            try {
                showing = false;
                // If no listener was set, the exception is caught below and the rest of the
                // teardown is skipped, leaving rootView attached.
                closeListener.onClose();
                if (bgWebView != null) {
                    bgController.mbneedClearHistory = true;
                    // When this blank load finishes, webViewListenerBg also calls
                    // setServiceEnabled(false) on the host unless mapModeEnabled.
                    bgWebView.loadUrl("about:blank");
                }
                bgController.mbneedClearHistory = true;
                // initViews looks the view up again from rootView on the next show.
                bgWebView = null;
                container.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TAG", "click problem :" + e.toString());
            }
        }
    }

    public void goForward() {
        // Only steps forward when the background history allows it; does nothing after close
        // because bgWebView is null.
        if (bgWebView.canGoForward()) {
            bgWebView.goForward();
        }
    }

    private boolean barMode;
    private CloseListener closeListener;
    SearchView searchView;
    String currentUrl;
    String pageTitle;
    SearchSuggestions suggestionProvider;
    /**
     * Drives the suggestion list from typed text and runs navigation on submit.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Empty text hides the list; any other text is stored in query, fed to the provider,
            // and the list is raised above the WebViews and shown.
            if (TextUtils.isEmpty(newText)) {
                suggestionList.setVisibility(View.INVISIBLE);
            } else {
                query = newText;
                Object[] mStrings = suggestionProvider.getSuggestionArray(newText, false);
                setSuggestions(mStrings);
                suggestionList.bringToFront();
                suggestionList.setVisibility(View.VISIBLE);
            }
            // false lets SearchView keep its default handling of text changes.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The parameter shadows the field; navigateTo's search branch still reads the field,
            // which onQueryTextChange has kept at the latest typed text.
            navigateTo(query);
            // The submitted text is added to the user manual's search history only when that
            // fragment and its history exist.
            if (((Home) context).userManualFragment != null
                    && ((Home) context).userManualFragment.searchHistory != null) {
                Home homePlus = ((Home) context);
                homePlus.userManualFragment.searchHistory.addSearchText(query);
            }
            // true marks the submit as handled, so SearchView does not launch its own search.
            return true;
        }

    };

    /**
     * Sets up the transparent main view that overlays the background page and hosts the controller
     * page loaded by loadPage.
     */
    void initMainWebView() {
        webView = (WebView) rootView.findViewById(R.id.webView_ctrl);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Posted so the bounds and margins are read after the first layout; until then they are 0
        // and originalParams is null, and bodySize commands depend on them.
        webView.post(new Runnable() {
            @Override
            public void run() {
                viewLeft = webView.getLeft();
                viewTop = webView.getTop();
                viewRight = webView.getRight();
                viewBottom = webView.getBottom();
                originalParams = new ViewGroup.MarginLayoutParams(webView.getLayoutParams());
            }
        });
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_Horizontal);
        mainController = new OhaWebViewCtrl(context, webView, null, ((Home) context).homeManager.webOptions);
        // Data writes and value reads from the page go to webCallback; swift goes to jsHandler;
        // the other calls do nothing.
        mainController.setJsInterface(new CommandHandler() {
            @Override
            public String runCommand(String command) {
                return null;
            }

            @Override
            public void writeBytes(int sessionId, byte[] buf) {
                webCallback.onSaveData(sessionId, buf);
            }

            @Override
            public String readValue(int sessionId, final byte cmdMajor, final byte cmdSub, int cmdExt) {
                return webCallback.buildCommand(sessionId, cmdMajor, cmdSub, cmdExt);
            }

            @Override
            public void sendTest(String html) {

            }

            @Override
            public void swift() {
                jsHandler.swift();
            }

            @Override
            public void stopPolling() {

            }
        });

        mainController.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {
            @Override
            public void onDownloadFail() {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(String errorMsg, String url, boolean finish) {
                ((Home) context).relayToManager("A_EX", url, finish);
            }

            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.verboseLogging)
                    Log.d("webview", "omass web onWebStart.ApiWebView:" + url);
                webCallback.onLoadUrl(url);
            }

            @Override
            public void onMailto(String url) {
                Uri mailUri;
                Intent intent;
                // http(s) links open in a viewer with ACTION_VIEW, mailto: links open a composer
                // with ACTION_SENDTO, and any other scheme is ignored.
                if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                    mailUri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, mailUri);
                } else if (url.indexOf("mailto:") != 0) {
                    return;
                } else {
                    mailUri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_SENDTO, mailUri);
                }
                context.startActivity(intent);
            }

            @Override
            public String onJsCommand(int sessionId, String buf1, String buf2, String url) {
                return onWebClick(false, sessionId, buf1, buf2, url);
            }

            @JavascriptInterface
            @Override
            public void onWebFinish(String url) {
                if (OhaOptions.logEnabled)
                    Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.ApiWebView(" + url + ")");
                webCallback.onWebFinish(url);
                // The loadPage worker resumes only when the controller reports the page finished;
                // otherwise its 10-second timeout ends the wait.
                if (mainController.isPageFinished()) {
                    if (AppConfig.verboseLogging)
                        Log.i(AppConfig.logTag, "FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");
                    if (mainLoadSemaphore != null)
                        mainLoadSemaphore.release();
                }
            }
        });

        mainController.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        WebSettings settings = webView.getSettings();
        // Zoom is off for the main view so the controller page keeps its layout.
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        //设置是否支持缩放操作

        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);
        settings.setDatabaseEnabled(true); //开启数据库功能
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(context.getDir("databases", 0).getPath());

        settings.setSaveFormData(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached copies even when expired and only uses the network
        // when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The bar appears on the first progress above 0 and hides at 100; the controller also
        // receives each progress value.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mainController.onProgressChanged(newProgress);
                if (newProgress > 0 && View.VISIBLE != progressBar.getVisibility())
                    progressBar.setVisibility(View.VISIBLE);

                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        webView.requestFocus();
        webView.requestFocusFromTouch();
    }

    /**
     * Listener for the background view. Its command handling differs from onWebClick: it has no
     * bodySize or apiTag case, and its cookies always use the background store with page -1.
     */
    OhaWebViewCtrl.OnWebControlListener webViewListenerBg = new OhaWebViewCtrl.OnWebControlListener() {

        @Override
        public void onDownloadFail() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(String errorMsg, String url, boolean finish) {
            ((Home) context).relayToManager("A_EX", url, finish);
        }

        @Override
        public void onPageStarted2(String url) {
            if (AppConfig.verboseLogging)
                Log.d("webview", "_WebViewController_bg web onWebStart:" + url);
        }

        @Override
        public void onMailto(String url) {
            Uri mailUri;
            Intent intent;
            // Same rule as the main view: http(s) opens ACTION_VIEW, mailto: opens ACTION_SENDTO,
            // any other scheme is ignored.
            if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                mailUri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, mailUri);
            } else if (url.indexOf("mailto:") != 0) {
                return;
            } else {
                mailUri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_SENDTO, mailUri);
            }
            ((Home) context).startActivity(intent);
        }

        @Override
        public String onJsCommand(int sessionId, final String buf1, String strJsonAPI, String url) {
            if (AppConfig.verboseLogging)
                Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.onWebClick :" + url);

            if (url.compareTo("oha://updateUrl") == 0) {
                return null;
            } else if (url.startsWith("oha://showToast_")) {
                // Same decoding as in onWebClick; after the toast is posted, control falls through
                // to getSetting.
                String[] args = url.split("_");
                if (args.length >= 2) {
                    try {
                        String message = URLDecoder.decode(args[1], "utf-8");
                        handler.post(new MessageTask(message) {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (url.indexOf("oha://cookie") == 0) {
                // Same "_@" split as in onWebClick, which keeps trailing empty parts such as an
                // empty default value.
                String[] args = url.replace("_", "_@").split("_");
                for (int j = 0; j < args.length; j++) {
                    args[j] = args[j].substring(1, args[j].length());
                    if (AppConfig.verboseLogging)
                        Log.d("oha web view", "cookie sub string " + j + ":" + args[j]);
                }
                if (AppConfig.verboseLogging)
                    Log.d("oha web view", url + " : begin");
                if (args.length == 4) {
                    if (args[1].indexOf("write") == 0)//存储cookie
                    {
                        if (SettingsStore.addCookie(true, -1, args[2], args[3])) {
                            if (AppConfig.verboseLogging)
                                Log.d("oha web view", url + " : ok");
                        } else {
                            if (AppConfig.verboseLogging)
                                Log.d("oha web view", url + " : fail");
                        }
                    } else if (args[1].indexOf("read") == 0) {
                        String cook = SettingsStore.getCookie(true, -1, args[2]);
                        if (AppConfig.verboseLogging)
                            Log.d("oha web view", url + " : " + cook);
                        // A stored value containing "null" counts as missing, and the caller's
                        // default args[3] is returned.
                        if (cook.indexOf("null") >= 0) {
                            return args[3];
                        } else {
                            return cook;
                        }
                    }
                }
                if (args.length == 3) {
                    if (args[1].indexOf("remove") == 0)//刪除cookie
                    {
                        SettingsStore.removeCookie(true, -1, args[2]);
                    }
                }
                if (args.length == 2) {
                    if (args[1].indexOf("removeAll") == 0)//刪除所有cookie
                    {
                        SettingsStore.clearCookieList(true, -1);
                    }
                }
                return null;
            }
            // Unmatched URLs go to the host callback with page -1 and the current setting key.
            return webCallback.getSetting(-1, ((Home) context).homeManager.settingKey, url);
        }

        @Override
        public void onWebFinish(String url) {
            if (OhaOptions.logEnabled)
                Log.i("TENS", "FragmentOhaWebCtrl._WebViewController_bg.OnWebFinish(" + url + ")");
            // Any finished page other than the bundled error page hides the error overlay shown by
            // onReceivedError2.
            if (url.indexOf("file:///android_asset/html/error_page/default") != 0
                    && errorLayout.getVisibility() == View.VISIBLE)
                errorLayout.setVisibility(View.INVISIBLE);
            // Releases the loadPage worker only once the controller reports the page finished.
            if (bgController.isPageFinished()) {
                if (AppConfig.verboseLogging)
                    Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
                if (bgLoadSemaphore != null)
                    bgLoadSemaphore.release();
            }
            // A finished about:blank, as loaded by close, closes the panel and turns off the host
            // service unless map mode is on.
            if (!AppConfig.mapModeEnabled && url.equals("about:blank")) {
                close();
                AppLog.checkpoint("view_oha_web cp1");
                ((Home) context).setServiceEnabled(false);
            }
        }
    };


    /**
     * Sets up the background view: the error overlay and its buttons, progress and title tracking,
     * the controller with its JS interface and listeners, settings, and the scroll listener that
     * shows or hides the main view in bar modes.
     */
    void initBgWebView() {
        bgWebView = (ScrollWebView) rootView.findViewById(R.id.webView_ctrl_bg);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.rlErrorLayout);
        settingButton = (TextView) rootView.findViewById(R.id.tvweb_setting);
        reloadButton = (TextView) rootView.findViewById(R.id.tvweb_reload);
        // Opens the system Wi-Fi settings from the error overlay.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Home) context).startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads only failures recorded with an http(s) URL, never the local error page.
                if (lastErrorUrl != null && lastErrorUrl.startsWith("http"))
                    bgWebView.loadUrl(lastErrorUrl);
            }
        });
        // After layout, the narrower of the two error buttons is widened to match the other.
        errorLayout.post(new Runnable() {
            @Override
            public void run() {
                int settingWidth = settingButton.getWidth();
                int reloadWidth = reloadButton.getWidth();
                if (settingWidth > reloadWidth)
                    reloadButton.setWidth(settingWidth);
                else
                    settingButton.setWidth(reloadWidth);
            }
        });
        // Placeholder bar with no parent; initMainWebView replaces it with the layout's bar.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);

        bgWebView.setSaveEnabled(true);
        bgWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (AppConfig.verboseLogging)
                    Log.d("web", "webview_onProgressChanged:" + newProgress);
                if (newProgress > 0 && View.VISIBLE != progressBar.getVisibility())
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A missing or empty title is stored as "Title".
                if (title != null && title.length() > 0)
                    pageTitle = title;
                else
                    pageTitle = "Title";
            }
        });
        bgWebView.requestFocus();
        bgWebView.requestFocusFromTouch();
        // Each touch gives the background view focus again; returning false lets the WebView
        // handle the touch.
        bgWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (bgWebView != null)
                        bgWebView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG", "click problem :mwebView_ctrl.onTouch" + e.toString());
                }
                return false;
            }
        });
        bgController = new OhaWebViewCtrl(context, bgWebView, null, ((Home) context).homeManager.webOptions);
        // Cache saving is turned off for the background controller; loadPage turns it off again
        // before each load.
        bgController.SetIsSaveCache(false);
        bgController.setJsInterface(new CommandHandler() {
            @Override
            public String runCommand(String command) {
                return null;
            }

            @Override
            public void writeBytes(int sessionId, byte[] buf) {
                webCallback.onSaveData(sessionId, buf);
            }

            @Override
            public String readValue(int sessionId, final byte cmdMajor, final byte cmdSub, int cmdExt) {
                return webCallback.buildCommand(sessionId, cmdMajor, cmdSub, cmdExt);
            }

            @Override
            public void sendTest(String html) {

            }

            @Override
            public void swift() {
                jsHandler.swift();
            }

            @Override
            public void stopPolling() {

            }
        });

        bgController.setonWebCtrl(webViewListenerBg);
        OhaWebViewCtrl.OnUrlLoadingListener wvcb = new OhaWebViewCtrl.OnUrlLoadingListener() {
            // Shows the error overlay and loads a localised bundled error page that carries the
            // failing URL. Failures of the error page itself are skipped, so it cannot reload
            // itself.
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                lastErrorUrl = failingUrl;
                //启用错误加载页面
                errorLayout.setVisibility(View.VISIBLE);
                if (failingUrl.indexOf("file:///android_asset/html/error_page/default") != 0) {
                    String locale = LanguageManager.getCountryCode(context);
                    // Only CN and TW keep their own page; everything else uses en, then the code
                    // is lowercased, e.g. "CN" becomes "cn".
                    if (!(locale.equals("CN") || locale.equals("TW")))
                        locale = "en";
                    locale = locale.toLowerCase();
                    String encodedUrl;
                    try {
                        encodedUrl = URLEncoder.encode(failingUrl, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                        encodedUrl = "";
                    }
                    String error_page_url = String.format("%s_%s.html?URL=%s",
                            "file:///android_asset/html/error_page/default", locale, encodedUrl);
                    if (AppConfig.verboseLogging)
                        Log.d("mass web", "onReceivedError call error page "
                                + error_page_url);
                    view.loadUrl(error_page_url);
                }
            }
        };
        bgController.setonWebUrlLoading(wvcb);
        WebSettings settings = bgWebView.getSettings();

        //开启javascript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        //设置是否支持缩放操作

        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);
        settings.setDatabaseEnabled(true); //开启数据库功能
        settings.setDomStorageEnabled(true);
        settings.setDatabasePath(context.getDir("databases", 0).getPath());
        settings.setSaveFormData(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


        bgWebView.setOnScrollChangedCallback(new FragmentOhaWebCtrl.LayoutListener() {
            // Whether the main view is currently shown by this listener; it starts true and only
            // changes while hasBar is set.
            boolean tabVisible = true;

            @Override
            public void onVisibilityChanged(boolean visible) {
            }

            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                if (AppConfig.verboseLogging)
                    Log.d("webview", String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d", x, y, oldX, oldY));
                if (!hasBar) {
                    return;
                }

                // Show the main view when scrolling up or near the top, hide it when scrolling down
                if (oldY - y > 50 || y < 200) {
                    if (!tabVisible) {
                        if (AppConfig.verboseLogging)
                            Log.d("webview", String.format("We Scrolled SetTabViewStatus"));
                        PopupUtil.applyAnimation(webView, PopupUtil.AnimationType.Alpha);
                        webView.setVisibility(View.VISIBLE);
                        tabVisible = true;
                    }
                } else if (tabVisible) {
                    // Hides only on a downward move above 50 pixels beyond y 200, e.g. 400 to 460;
                    // moves of 50 or less keep the current state.
                    if (y - oldY > 50) {
                        if (AppConfig.verboseLogging)
                            Log.d("webview", String.format("We Scrolled SetTabViewInVisible"));
                        PopupUtil.applyAnimation(webView, PopupUtil.AnimationType.TranslateBT);
                        webView.setVisibility(View.GONE);
                        tabVisible = false;
                    }
                }
            }
        });
    }

    /**
     * Carries an event name and its arguments into a thread started by notifyDevReady.
     */
    private abstract class DevReadyTask implements Runnable {
        protected String[] args = null;
        protected String eventName = null;

        public DevReadyTask(String s, String[] strings) {
            eventName = s;
            args = strings;
        }
    }

    /**
     * Carries a string, and optionally a flag, into a Runnable for loadPage and the posted toast
     * and layout tasks.
     */
    private abstract class MessageTask implements Runnable {
        protected String message = null;
        protected boolean flag = false;

        public MessageTask(String message) {
            this.message = message;
        }

        public MessageTask(String message, boolean flag) {
            this.message = message;
            this.flag = flag;
        }
    }
}
