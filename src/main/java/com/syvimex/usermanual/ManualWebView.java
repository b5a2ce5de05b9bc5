/*
 * Builds an embedded browser panel with a search box, back, forward and close buttons, a
 * background web view for the page itself and a foreground web view laid over it for a controller
 * page. Typed text becomes either a URL or a Baidu or Google search, and is loaded by
 * `loadBackgroundUrl`. That method works on a worker thread: it reads a controller options file
 * for the target, may load a controller page into the foreground view and wait for it, then loads
 * the target into the background view and waits again. Each wait blocks on a semaphore that the
 * view's page-finished callback or a 10-second timeout releases. After that it sends an
 * `OHA_DevReady` command carrying device data. `showWithUrl` must run first, because it builds
 * both views through `initPreferences` before it wires the buttons and starts loading.
 */
package com.syvimex.usermanual;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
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
import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.ScrollWebView;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SearchSuggestions;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class ManualWebView {

	/**
	 * Controller for `bgWebView`, created in `initBackgroundWebView`; `loadBackgroundUrl` and
	 * `runDevReadyScript` send page loads and commands through it.
	 */
	OhaWebViewCtrl bgWebCtrl = null;
	private ViewGroup parentView;
	private RelativeLayout errorLayout = null;
	private TextView settingButton = null;
	private TextView reloadButton = null;
	/**
	 * Set by the background error callback; the reload button reloads it only when it starts with
	 * "http", so the local error page is never reloaded this way.
	 */
	String lastErrorUrl = "";
	/**
	 * Fixed session id that `onWebClick` passes to the cookie store for foreground pages; the
	 * background command handler passes -1 instead.
	 */
	int sessionId = 100;
	/**
	 * Guards `showWithUrl` and `close` against running twice in a row; `goBack` acts only while
	 * this is true.
	 */
	public boolean shown = false;
	public WebView webView = null;
	OhaWebViewCtrl webCtrl = null;
	/**
	 * Bounds of the foreground view, captured after its first layout in `initWebView`; the bar
	 * layouts in `onWebClick` scale these to place the overlay.
	 */
	int viewLeft, viewTop, viewRight, viewBottom;
	/**
	 * Margins the foreground view had at first layout; the "full" layout restores them and the bar
	 * layouts reuse some of them.
	 */
	ViewGroup.MarginLayoutParams initialParams;
	ProgressBar progressBar;
	ScrollWebView bgWebView;
	String pageTitle;
	String pendingUrl;
	Context context;
	private LayoutInflater inflater;
	private View rootView;
	private ActionBar actionBar;
	private Handler handler;
	private SharedPreferences prefs;
	public boolean ready;
	String lastPageParam = "";
	/**
	 * Share of the view, in percent, that a bar layout gives to the overlay; 20 until a `bodySize`
	 * message carries a third field.
	 */
	int barPercent = 20;
	/**
	 * When true, scrolling the background page hides or reveals the foreground overlay (see the
	 * scroll listener in `initBackgroundWebView`).
	 */
	private boolean barLayout = false;
	private boolean barMode;
	/**
	 * Semaphore the worker thread in `loadBackgroundUrl` blocks on while the controller page
	 * loads; the foreground `onWebFinish` releases it.
	 */
	private Semaphore loadSemaphore = null;

	/**
	 * Carries a command name and its argument array into a `Runnable`, so a worker thread can pass
	 * them to `runJavaCmd`.
	 */
	private abstract class DevReadyTask implements Runnable {
		protected String cmd = null;
		protected String[] args = null;

		public DevReadyTask(String cmd, String[] args) {
			this.cmd = cmd;
			this.args = args;
		}
	}

	/**
	 * Releases whatever foreground semaphore is current; `loadBackgroundUrl` posts its own local
	 * timeout runnables tied to the semaphores it creates.
	 */
	Runnable timeoutFgRunnable = new Runnable() {
		@Override
		public void run() {
			if (loadSemaphore != null) {
				loadSemaphore.release();
			}
		}
	};
	/**
	 * Semaphore the worker thread in `loadBackgroundUrl` blocks on until the background page
	 * finishes; the background `onWebFinish` releases it.
	 */
	private Semaphore bgLoadSemaphore = null;
	Runnable timeoutBgRunnable = new Runnable() {
		@Override
		public void run() {
			if (bgLoadSemaphore != null) {
				bgLoadSemaphore.release();
			}
		}
	};

	/**
	 * Runnable that carries a URL (or any text) and a background flag; anonymous subclasses read
	 * the text through the inherited `url` field.
	 */
	private abstract class UrlTask implements Runnable {
		protected String url = null;
		protected boolean bgFlag = false;

		public UrlTask(String url) {
			this.url = url;
		}

		public UrlTask(String url, boolean bg) {
			this.url = url;
			this.bgFlag = bg;
		}
	}

	EditText searchEdit = null;
	SearchView searchView;
	ListView suggestionList;
	SearchSuggestions suggestionProvider;
	String currentUrl;
	/**
	 * True when `showWithUrl` got non-empty text that is not a URL; `setupViews` hides the forward
	 * button while this is false.
	 */
	boolean hasInput = false;
	ImageView searchCloseButton;
	TextView searchText;
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		// load the submitted query
		@Override
		public boolean onQueryTextSubmit(String query) {
			loadUrl(query);
			// The context must be a `Home`; the submitted text goes into the user manual
			// fragment's search history only when that fragment and its history exist.
			Home home = (Home) context;
			if (home.userManualFragment != null
					&& home.userManualFragment.searchHistory != null) {
				home.userManualFragment.searchHistory.addSearchText(query);
			}
			return true;
		}

		// show suggestion list
		@Override
		public boolean onQueryTextChange(String newText) {
			// Empty text hides the suggestion list. Other text is kept in `currentUrl`, so a later
			// search uses exactly what was typed. Returning false keeps the `SearchView`'s default
			// handling.
			if (TextUtils.isEmpty(newText)) {
				suggestionList.setVisibility(View.INVISIBLE);
			} else {
				currentUrl = newText;
				Object[] suggestions = suggestionProvider.getSuggestionArray(
						newText, false);
				setSuggestions(suggestions);
				suggestionList.bringToFront();
				suggestionList.setVisibility(View.VISIBLE);
			}
			return false;
		}
	};

	private void loadUrl(String query) {
		searchView.clearFocus();
		try {
			if (query.contains("www") && Patterns.WEB_URL.matcher(query).matches()) {
				if (query.indexOf("http") == -1) {
					currentUrl = "http://" + query;
					URL url = new URL(currentUrl);
				} else {
					URL url = new URL(query);
					currentUrl = query;
				}
			} else {
				URL url = new URL(query);
				currentUrl = query;
			}
			loadBackgroundUrl("", currentUrl);
			currentUrl = "";
			searchView.setQuery("", false);
			onSearchDismissed();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			String google_search = context.getString(R.string.google_search);
			String baidu_serarch = context.getString(R.string.baidu_search);
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			// Baidu is the default engine. Google is used when the query is the Google label, or
			// when neither the locale is China nor `inChina` is set, unless the query is the Baidu
			// label itself.
			String url_string = base_url_baidu;
			if (!query.equals(baidu_serarch)) {
				if (query.equals(google_search)
						|| (!conf.locale.equals(Locale.CHINA) && !AppPreferences.inChina)) {
					url_string = base_url_google;
				} else {
					context.getString(R.string.baidu_search);
				}
			}
			loadBackgroundUrl(url_string, Uri.encode(currentUrl));
			currentUrl = "";
			searchView.setQuery("", false);
			onSearchDismissed();
		}
	}

	/**
	 * initialize views
	 * 
	 * @param context
	 *            : context
	 */
	public ManualWebView(Context context) {
		// The handler is bound to the main looper, so runnables that worker threads post through
		// it touch views on the UI thread.
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent; `showWithUrl` attaches this root to the caller's `ViewGroup`.
		rootView = inflater.inflate(R.layout.view_web_ctrl, null);
		closeButton = (ImageView) rootView.findViewById(R.id.id_ivClose);
		forwardButton = (ImageView) rootView.findViewById(R.id.action_forword);
		backButton = (ImageView) rootView.findViewById(R.id.action_backword);
		searchView = (SearchView) rootView.findViewById(R.id.id_searchView);
		suggestionList = (ListView) rootView.findViewById(R.id.lvSearcText);
		suggestionList.setVisibility(View.INVISIBLE);
		suggestionProvider = new SearchSuggestions(context);
		suggestionList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// A search-engine entry takes the typed text from `searchText`, which
				// `setupSearchView` looks up, so `loadUrl` searches that text with the chosen
				// engine. Any other entry is loaded as a URL or query. The entry is read by
				// position from `suggestionProvider.suggestions`.
				suggestionList.setVisibility(View.INVISIBLE);
				String suggestion = suggestionProvider.suggestions.get(position);
				if (suggestion.equals(context
						.getString(R.string.baidu_search))
						|| suggestion.equals(context
								.getString(R.string.google_search))) {
					currentUrl = searchText.getText().toString();
					loadUrl(suggestion);
				} else {
					currentUrl = suggestion;
					loadUrl(suggestion);
					currentUrl = "";
					searchView.setQuery("", false);
					onSearchDismissed();
				}
			}
		});
	}

	private void init() {
	}

	@SuppressLint("NewApi")
	void setupSearchView() {
		// Platform-internal views of the `SearchView` are found by resource name; the magnifier
		// icon is collapsed to zero size and hidden.
		searchView.setIconified(false);
		searchView.setFocusable(true);
		searchView.clearFocus();
		int id = context.getResources().getIdentifier("android:id/search_mag_icon", null, null);
		searchView.setPadding(0, 0, 0, 0);
		ImageView imageView = (ImageView) searchView.findViewById(id);
		imageView.setPadding(0, 0, 0, 0);
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		imageView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		imageView.setVisibility(View.GONE);
		searchView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		{
			// Reflection on the private `mSearchPlate` field paints the input plate white; a
			// missing field is only printed and an access failure is ignored.
			try {
				Field field1;
				field1 = SearchView.class.getDeclaredField("mSearchPlate");
				field1.setAccessible(true);
				LinearLayout searchPlate = (LinearLayout) field1
						.get(searchView);
				searchPlate.setBackgroundColor(Color.WHITE);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
			}
		}

		int plateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(plateId);
		if (searchPlate != null) {
			// Swaps the clear button image and styles the query text. `searchText` and
			// `searchEdit` are the same `search_src_text` view, cast twice.
			searchCloseButton = (ImageView) searchPlate
					.findViewById(searchPlate
							.getContext()
							.getResources()
							.getIdentifier("android:id/search_close_btn", null,
									null));
			searchCloseButton.setImageResource(R.drawable.clear_s);
			layoutParams = searchCloseButton.getLayoutParams();
			int autoCompleteTextViewId = searchPlate
					.getContext()
					.getResources()
					.getIdentifier("android:id/search_src_text", null, null);
			searchText = (TextView) searchPlate
					.findViewById(autoCompleteTextViewId);
			layoutParams = searchText.getLayoutParams();
			if (searchText != null) {
				searchText.setLongClickable(true);
				searchText.setTextIsSelectable(true);
				searchText.setTextColor(Color.BLACK);
				searchText.setHintTextColor(Color.GRAY);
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
			searchEdit = (EditText) searchPlate
					.findViewById(autoCompleteTextViewId);
			if (searchEdit != null) {
				searchEdit.setSelection(0);
				try {
					searchEdit.setLongClickable(true);
					searchEdit.setTextIsSelectable(true);
					try {
						// Sets the private `mCursorDrawableRes` of `TextView` to 0 through
						// reflection; any failure is swallowed so the search box still works.
						Field textCursorDrawable = null;
						textCursorDrawable = TextView.class
								.getDeclaredField("mCursorDrawableRes");
						textCursorDrawable.setAccessible(true);
						textCursorDrawable.set(searchEdit, 0);
					} catch (Exception ce) {
					}
					searchEdit.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return false;
						}
					});
					searchEdit
							.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								@Override
								public void onFocusChange(View view,
										boolean focus) {
									// Gaining focus raises the soft keyboard; losing it calls
									// `onSearchDismissed`, an empty hook here.
									if (focus)
										showKeyboard();
									else
										onSearchDismissed();
								}
							});
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Opens the private "SETTING" preferences, then builds the background view before the
	 * foreground one. This order matters: `initWebView` replaces `progressBar` with the layout's
	 * bar, and both chrome clients read the field when progress changes.
	 */
	public void initPreferences() {
		prefs = context.getSharedPreferences("SETTING", 0);
		SharedPreferences.Editor ed = prefs.edit();
		initBackgroundWebView();
		initWebView();
		init();
	}

	/**
	 * Forwards lifecycle only to the background view, which `close` sets to null, so these need a
	 * shown panel.
	 */
	public void pause() {
		bgWebView.onPause();
	}

	public void resume() {
		bgWebView.onResume();
	}

	/**
	 * Concatenates base and URL, then works on a new thread. A fresh zero-permit semaphore is
	 * published in `bgLoadSemaphore`, and a 10 s timeout releases it if the page never finishes.
	 * The foreground controller load uses the same pattern with `loadSemaphore`. Once the
	 * background page has finished or timed out, the thread waits 300 ms more and calls
	 * `runDevReadyScript`.
	 */
	public void loadBackgroundUrl(String base_url, String url) {
		final String loadUrl = base_url + url;
		bgWebCtrl.SetIsSaveCache(false);
		bgWebCtrl.SetIsSaveCache(false);
		final Semaphore sem = new Semaphore(0);
		bgLoadSemaphore = sem;
		final Runnable loadTimeout = new Runnable() {
			@Override
			public void run() {
				sem.release();
			}
		};
		handler.postDelayed(loadTimeout, timeout);
		new Thread(new UrlTask(loadUrl) {
			public void run() {
				String url = this.url;
				boolean success = false;
				// Only the config lookup uses the trimmed URL. For example,
				// ".../manual/default.html" becomes ".../manual", cut at the last slash; the
				// background view still loads the untrimmed `this.url`.
				if (url.contains("default.html")) {
					url = url.substring(0, url.lastIndexOf("/"));
				}
				try {
					/** 
					 * load Configuration file and check whether oha controller is enabled
					 */
					OhaConfig config = new OhaConfig(context, url.substring(
							Math.max(0, url.indexOf("http")), url.length()),
							"oha_controller_options.txt");
					// Before the config is read, the controller counts as on when the model name
					// starts with "&". A successful load replaces this with the file's
					// `oha_controller_on` value.
					String serviceUrl = ((Home) context).homeManager.modelName;
					boolean controllerOn = serviceUrl.startsWith("&");
					String controllerUrl = "";
					try {
						config.load();
						controllerOn = config.getBool("oha_controller_on");
						success = true;
						if (AppConfig.controllerUrlEnabled) {
							controllerUrl = config
									.getString("oha_controller_url");
							String newUrl = OhaConfig.getDefaultHtmlUrl(
									controllerUrl, serviceUrl, controllerOn);
							if (newUrl.length() > 0) {
								controllerUrl = newUrl;
							}
						}
						if (AppConfig.verboseLogging) {
							Log.i(AppConfig.logTag, "oha_controller_on="
									+ controllerOn);
							Log.i(AppConfig.logTag, "oha_controller_URL="
									+ controllerUrl);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(AppConfig.logTag, e.getMessage());
						// A failed config load leaves `success` false, so this fallback URL is
						// computed but the controller branch below is skipped.
						if (AppConfig.controllerUrlEnabled && controllerOn
								&& controllerUrl.length() == 0) {
							controllerUrl = OhaConfig.getDefaultHtmlUrl(
									controllerUrl, serviceUrl,
									controllerOn);
						}
					}

					// Resets the page-finished state that the foreground `onWebFinish` checks
					// before it releases `loadSemaphore`.
					webCtrl.ResetPageFinished();
					/** 
					 * load other controller according to settings
					 */
					if (success && controllerOn
							&& config.jsonString.length() > 0
							&& controllerUrl.length() > 0) {
						handler.post(new Runnable() {
							public void run() {
								if (webView != null) {
									webView.setVisibility(View.VISIBLE);
								}
							}
						});
						final Semaphore fgSem = new Semaphore(0);
						loadSemaphore = fgSem;
						final Runnable fgTimeout = new Runnable() {
							@Override
							public void run() {
								fgSem.release();
							}
						};
						handler.postDelayed(fgTimeout, timeout);

						String devServiceUrl = ((Home) context).homeManager.modelName;
						webCtrl.runUrlLoadNetwork(controllerUrl, false);
						try {
							if (AppConfig.verboseLogging)
								Log.i(AppConfig.logTag,
										"ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
							// Blocks this worker until the controller page finishes or the timeout
							// fires, so `OHA_DevReady` is sent only after the page had a chance to
							// load.
							fgSem.acquire(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.removeCallbacks(fgTimeout);
						// Five arguments, each tagged "D" or "S": device id, model name, config
						// JSON with each double quote backslash-escaped, UUID and firmware
						// version.
						String[] args = new String[] {
								"D" + ((Home) context).homeManager.currentDeviceId,
								"S" + devServiceUrl,
								"S" + config.jsonString.replace("\"", "\\\""),
								"S"
										+ ((Home) context).homeManager
												.getUuid(((Home) context).homeManager.currentDeviceId),
								"S"
										+ ((Home) context).homeManager
												.getFwVersion(((Home) context).homeManager.currentDeviceId), };
						try {
							if (webCtrl != null) {
								webCtrl.runJavaCmd("OHA_DevReady", args);
							}
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					} else {
						handler.post(new Runnable() {
							public void run() {
								if (webView != null) {
									webView.setVisibility(View.INVISIBLE);
								}
							}
						});
					}
					bgWebCtrl.ResetPageFinished();
					// The background view loads the original, untrimmed URL.
					bgWebCtrl.runUrlLoadNetwork(this.url, false);
				} catch (Exception e) {
					e.printStackTrace();
					if (AppConfig.verboseLogging) {
						Log.i(AppConfig.logTag, "ragmentOhaWebCtrl._WebViewController_bg runUrlLoadNetwork error : "
								+ e.toString());
					}
				}
				try {
					if (AppConfig.verboseLogging)
						Log.i(AppConfig.logTag,
								"ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
					// Second wait, released by the background `onWebFinish` or by `loadTimeout`;
					// the timeout is removed afterwards so it cannot release a later load.
					sem.acquire(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.removeCallbacks(loadTimeout);
				if (AppConfig.verboseLogging)
					Log.i(AppConfig.logTag,
							"ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);done ");
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runDevReadyScript();
			}
		}).start();
	}

	/**
	 * Longest wait, in milliseconds, for each page to finish in `loadBackgroundUrl`.
	 */
	private static final int timeout = 10000;
	/**
	 * No-op handler until `setJsListener` replaces it; both views' JS interfaces forward `swift()`
	 * to whichever handler is current at call time.
	 */
	private CommandHandler jsListener = new CommandHandler() {
		@Override
		public String runCommand(String line) {
			return null;
		}

		@Override
		public void swift() {
		}

		@Override
		public void writeBytes(int index, byte[] values) {
		}

		@Override
		public String readValue(int op, byte page, byte key, int bitLength) {
			return null;
		}

		@Override
		public void sendTest(String line) {
		}

		@Override
		public void stopPolling() {
		}
	};
	private CloseListener closeListener;
	/**
	 * Starts as `NONE`; both views forward data writes, value reads, settings lookups, page starts
	 * and page finishes to it.
	 */
	private FragmentOhaWebCtrl.PageCallback2 webCallback = FragmentOhaWebCtrl.PageCallback2.NONE;


	public void setJsListener(CommandHandler listener) {
		this.jsListener = listener;
	}

	public void setHandlerCallback(PictureLoadListener listener) {
	}

	public void setWebCallback(FragmentOhaWebCtrl.PageCallback2 callback) {
		webCallback = callback;
	}

	public void setCloseListener(CloseListener listener) {
		closeListener = listener;
	}

	/**
	 * Base URLs for searches; `loadUrl` and `showWithUrl` append the URI-encoded query text
	 * directly.
	 */
	private static final String base_url_baidu = "http://www.baidu.com/s?wd=";
	private static final String base_url_google = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=";

	public void setupViews() {
		// Needs a `Home` context. The action bar is hidden here and shown again by `close`. The
		// close button also disables the service through `Home`.
		Home home = (Home) context;
		home.hideButtonsForMode();
		actionBar = home.getActionBar();
		actionBar.hide();
		setupSearchView();
		searchView.setOnQueryTextListener(queryListener);
		if (!hasInput)
			forwardButton.setVisibility(View.INVISIBLE);
		onSetupListeners();
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goForward();
			}
		});
		forwardButton.setVisibility(View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
				((Home) context).setServiceEnabled(false);
			}
		});
	}

	public void setSuggestions(Object[] suggestions) {
		// Rebuilds the adapter on every text change, using a platform one-line item layout and the
		// application context.
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(
				context.getApplicationContext(),
				android.R.layout.simple_expandable_list_item_1, suggestions);
		suggestionList.setAdapter(adapter);
	}

	/**
	 * Go back on the browser-back button
	 */
	public boolean goBack() {
		// Returns false only when a history step landed on a page other than about:blank.
		// Otherwise, while shown, the panel closes and the service is disabled; true is returned
		// in that case and when nothing is shown.
		if (shown) {
			if (bgWebView.canGoBack()
					&& !bgWebView.getUrl().equals("about:blank")) {
				bgWebView.goBack();
				if (!bgWebView.getUrl().equals("about:blank")) {
					return false;
				}
			}
			close();
			((Home) context).setServiceEnabled(false);
		}
		return true;
	}

	void onSetupListeners() {
	}

	void runDevReadyScript() {
		Home home = (Home) context;
		// Builds the same five-argument layout as the controller's `OHA_DevReady`. `args[2]` is
		// set only when the model name starts with "&", to the folder of the software URL, and
		// otherwise stays null. A failed UUID or firmware lookup leaves "S" alone in `args[3]` and
		// `args[4]`, and `forceApiVersion2` replaces `args[4]` with "S2.0".
		String[] args = new String[5];
		args[0] = "D" + home.homeManager.currentDeviceId;
		args[1] = "S" + home.homeManager.modelName;
		if (home.homeManager.modelName.startsWith("&")) {
			// set baseUrl folder as root
			String baseUrl = home.homeManager.softwareUrl;
			baseUrl = PopupUtil.getUrlFolder(baseUrl);
			args[2] = "S" + baseUrl.replace("\"", "\\\"");
		}
		String platCfgUrl = "";
		String lastWriteOption = "";
		try {
			platCfgUrl = home.homeManager
					.getUuid(home.homeManager.currentDeviceId);
			lastWriteOption = home.homeManager
					.getFwVersion(home.homeManager.currentDeviceId);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		args[3] = "S" + platCfgUrl;
		args[4] = "S" + lastWriteOption;
		if (AppConfig.forceApiVersion2) {
			args[4] = "S" + "2.0";
		}
		// Sent on a new thread; nothing is sent when `bgWebCtrl` is null.
		new Thread(new DevReadyTask("OHA_DevReady", args) {
			public void run() {
				try {
					if (bgWebCtrl != null)
						bgWebCtrl.runJavaCmd(cmd, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}).start();
	}

	public void showKeyboard() {
		// `searchEdit` exists only after `setupSearchView` has run; before that this does nothing.
		if (searchEdit != null) {
			searchEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchEdit, 0);
		}
	}

	/**
	 * show method
	 * 
	 * @param parentView
	 *            ViewGroup to attach the view to
	 * @param url
	 *            url to load
	 * @param search_engine_url
	 */
	public void show(ViewGroup parentView, String url, String search_engine_url) {
		showWithUrl(parentView, url, search_engine_url, false);
	}

	public void showWithUrl(ViewGroup parentView, String url,
			String searchengine, boolean bgfront) {
		// A second call while shown is ignored. Text matching the web-URL pattern is used as is.
		// Other text is turned into a Baidu or Google search URL, or kept raw when the engine
		// string is empty, in which case `loadUrl` resolves it later. For example, ("pump", "")
		// keeps "pump", and `loadUrl` then picks the engine by locale.
		if (shown)
			return;
		initPreferences();
		this.parentView = parentView;
		shown = true;
		parentView.addView(rootView);
		if (!Patterns.WEB_URL.matcher(url).matches()) {
			if (searchengine.equals(context
					.getString(R.string.baidu_search))) {
				pendingUrl = base_url_baidu + Uri.encode(url);
			} else if (searchengine.equals("")) {
				pendingUrl = url;
			} else
				pendingUrl = base_url_google + Uri.encode(url);
			if (url.equals(""))
				hasInput = false;
			else
				hasInput = true;
		} else
			pendingUrl = url;
		// Views are wired and history cleared only after `initPreferences` has created the
		// background view.
		setupViews();
		bgWebView.clearHistory();
		bgWebView.clearView();
		currentUrl = pendingUrl;
		loadUrl(currentUrl);
		shown = true;
	}

	/**
	 * Dispatches commands from the foreground page, matched by URL prefix. `bodySize` and cookie
	 * commands return early. A toast command posts the toast and then falls through, like `ohaUI`
	 * and any unmatched URL, to `webCallback.getSetting`.
	 */
	public String onWebClick(boolean bg, int session_id, String p, String type,
			String url) {
		if (AppConfig.verboseLogging)
			Log.i(OhaOptions.logTag, bg ? session_id
					+ "FragmentOhaWebCtrl.onWebClick bg:" + url
					: session_id + "usermanual web view.onWebClick normal:" + url);
		if (url.startsWith("oha://apiTag")) {
			return null;
		} else if (url.startsWith("oha://showToast_")) {
			String[] key = url.split("_");
			if (key.length >= 2) {
				try {
					String msg = URLDecoder.decode(key[1], "utf-8");
					handler.post(new UrlTask(msg) {
						public void run() {
							Toast.makeText(context, url, Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (url.startsWith("oha://bodySize_")) {
			// Layout changes apply to the foreground view only. A third, non-numeric field makes
			// `parseInt` throw out of this method.
			if (bg) {
				return null;
			}
			String[] para = url.split("_");
			if (para.length < 2)
				return null;
			lastPageParam = para[1];
			if (para.length >= 3) {
				barPercent = Integer.parseInt(para[2]);
			}
			handler.post(new UrlTask("", bg) {
				public void run() {
					// Margins are worked out on the UI thread from the bounds and `initialParams`
					// captured after the first layout; an unknown mode keeps the current margins.
					// For example, "bottomBar" with 30 percent and `viewBottom` 1000 gives top =
					// 1000*70/100 = 700, leaving the overlay the bottom 300 px.
					RelativeLayout.LayoutParams currentParams = null;
					ViewGroup.MarginLayoutParams rmp = new ViewGroup.MarginLayoutParams(
							webView.getLayoutParams());
					int left = rmp.leftMargin;
					int top = rmp.topMargin;
					int right = rmp.rightMargin;
					int bottom = rmp.bottomMargin;
					if (lastPageParam.indexOf("full") == 0) {
						if (bgFlag)
							return;
						left = initialParams.leftMargin;
						top = initialParams.topMargin;
						right = initialParams.rightMargin;
						bottom = initialParams.bottomMargin;
						barMode = false;
						barLayout = false;
					} else if (lastPageParam.indexOf("corner") == 0) {
						left = viewRight * 8 / 10;
						top = viewBottom * 8 / 10;
						right = initialParams.rightMargin;
						bottom = initialParams.bottomMargin;
						barMode = true;
						barLayout = true;
					} else if (lastPageParam.indexOf("bottomBar") == 0) {
						left = initialParams.leftMargin;
						top = viewBottom * (100 - barPercent) / 100;
						right = initialParams.rightMargin;
						bottom = initialParams.bottomMargin;
						barMode = true;
						barLayout = true;
					} else if (lastPageParam.indexOf("topBar") == 0) {
						left = viewLeft;
						top = viewTop;
						right = initialParams.rightMargin;
						bottom = viewBottom * (100 - barPercent) / 100;
						barMode = true;
						barLayout = true;
					} else if (lastPageParam.indexOf("leftBar") == 0) {
						left = initialParams.leftMargin;
						top = initialParams.topMargin;
						right = viewRight * ((100 - barPercent)) / 100;
						bottom = initialParams.bottomMargin;
						barMode = true;
						barLayout = true;
					} else if (lastPageParam.indexOf("rightBar") == 0) {
						left = viewRight * ((100 - barPercent)) / 100;
						top = viewTop;
						right = initialParams.rightMargin;
						bottom = initialParams.bottomMargin;
						barMode = true;
						barLayout = true;
					}
					rmp.setMargins(left, top, right, bottom);
					currentParams = new RelativeLayout.LayoutParams(rmp);
					webView.setLayoutParams(currentParams);
				}
			});
			return null;
		} else if (url.compareTo("oha://updateUrl") == 0) {
			return null;
		} else if (url.indexOf("oha://cookie") == 0) {
			String[] cookies = url.replace("_", "_@").split("_");
			int i = 0;
			for (String $_ : cookies) {
				cookies[i] = $_.substring(1, $_.length());
				if (AppConfig.verboseLogging)
					Log.d("oha web view", "cookie sub string " + i + ":"
							+ cookies[i]);
				i++;
			}
			if (AppConfig.verboseLogging)
				Log.d("oha web view", url + " : begin");
			// Four fields mean write name=value, or read name with a default. A stored value
			// containing "null" is replaced by the default in field 3. Three fields remove one
			// name; two fields with "removeAll" clear the list.
			if (cookies.length == 4) {
				if (cookies[1].indexOf("write") == 0) {
					if (SettingsStore.addCookie(bg, sessionId, cookies[2],
							cookies[3])) {
						if (AppConfig.verboseLogging)
							Log.d("oha web view", url + " : ok");
					} else {
						if (AppConfig.verboseLogging)
							Log.d("oha web view", url + " : fail");
					}
				} else if (cookies[1].indexOf("read") == 0) {
					String ret = SettingsStore.getCookie(bg, sessionId,
							cookies[2]);
					if (AppConfig.verboseLogging)
						Log.d("oha web view", url + " : " + ret);
					if (ret.indexOf("null") >= 0) {
						ret = cookies[3];
					}
					return ret;
				}
			}
			if (cookies.length == 3) {
				if (cookies[1].indexOf("remove") == 0) {
					SettingsStore.removeCookie(bg, sessionId, cookies[2]);
				}
			}
			if (cookies.length == 2) {
				if (cookies[1].indexOf("removeAll") == 0) {
					SettingsStore.clearCookieList(bg, sessionId);
				}
			}
			return null;
		} else if (url.indexOf("oha://ohaUI") == 0) {
			if (bg) {
				if (AppConfig.verboseLogging)
					Log.d("", "RunDevReadyBg by oha://ohaUI");

			}
		}
		return webCallback.getSetting(-1,
				((Home) context).homeManager.settingKey, url);
	}

	/**
	 * Close current view
	 */
	public void close() {
		// The `shown` check also stops re-entry: loading about:blank makes the background
		// `onWebFinish` call `close` again, which then returns at once.
		if (!shown)
			return;
		try {
			shown = false;
			closeListener.onClose();
			if (bgWebView != null) {
				bgWebCtrl.mbneedClearHistory = true;
				bgWebView.loadUrl("about:blank");
			}
			bgWebCtrl.mbneedClearHistory = true;
			// After this, `goForward`, `pause` and `resume` need a new `showWithUrl`, which
			// rebuilds the view.
			bgWebView = null;
			parentView.removeView(rootView);
			actionBar = ((Home) context).getActionBar();
			actionBar.show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("TAG", "click problem :" + e.toString());
		}
	}

	/**
	 * Go forward on the browser-forward button
	 */
	public void goForward() {
		if (bgWebView.canGoForward()) {
			bgWebView.goForward();
		}
	}

	public void onSearchDismissed() {
	}

	ImageView forwardButton, backButton, closeButton;

	void initWebView() {
		// The 0 color makes the overlay transparent, and the posted runnable runs after layout,
		// when the bounds are known.
		webView = (WebView) rootView.findViewById(R.id.webView_ctrl);
		webView.setBackgroundColor(0);
		webView.post(new Runnable() {
			public void run() {
				viewLeft = webView.getLeft();
				viewTop = webView.getTop();
				viewRight = webView.getRight();
				viewBottom = webView.getBottom();
				initialParams = new ViewGroup.MarginLayoutParams(
						webView.getLayoutParams());
			}
		});
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressbar_Horizontal);

		// The foreground controller shares `webOptions` with the background one. Its JS commands
		// go to `onWebClick` with bg=false and the page id as session id.
		webCtrl = new OhaWebViewCtrl(context, webView, null,
				((Home) context).homeManager.webOptions);
		webCtrl.setJsInterface(new CommandHandler() {
			@Override
			public String runCommand(String line) {
				return null;
			}

			@Override
			public void swift() {
				jsListener.swift();
			}

			@Override
			public void writeBytes(int index, byte[] values) {
				webCallback.onSaveData(index, values);
			}

			@Override
			public String readValue(int op, byte page, byte key, int bitLength) {
				return webCallback.buildCommand(op, page, key, bitLength);
			}

			@Override
			public void sendTest(String mode) {
			}

			@Override
			public void stopPolling() {
			}
		});
		webCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {
			public void onDownloadFail() {
			}

			public void onCancel() {
			}

			public void onError(String errorCode, String message, boolean isToFile) {
				((Home) context).relayToManager("A_EX", message, isToFile);
			}

			public void onMailto(String url) {
				if ((url.indexOf("http://") == 0)
						|| (url.indexOf("https://") == 0)) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} else if (url.indexOf("mailto:") == 0) {
					Uri email = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_SENDTO, email);
					context.startActivity(intent);
				}
			}

			public String onJsCommand(int pageId, String cmd, String param, String url) {
				return onWebClick(false, pageId, cmd, param, url);
			}

			@JavascriptInterface
			public void onWebFinish(String url) {
				if (OhaOptions.logEnabled)
					Log.i("TENS",
							"FragmentOhaWebCtrl.OnWebFinish.ApiWebView("
									+ url + ")");
				webCallback.onWebFinish(url);
				// The semaphore is released only once the controller reports the page finished, so
				// intermediate finish events do not wake the worker early.
				if (webCtrl.isPageFinished()) {
					if (AppConfig.verboseLogging)
						Log.i(AppConfig.logTag,
								"FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");
					if (loadSemaphore != null) {
						loadSemaphore.release();
					}
				}
			}

			@Override
			public void onPageStarted2(String url) {
				if (AppConfig.verboseLogging) {
					Log.d("webview", "omass web onWebStart.ApiWebView:" + url);
				}
				webCallback.onLoadUrl(url);
			}
		});
		webCtrl.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {

			@Override
			public void onReceivedError2(WebView view, int errorCode,
					String description, String failingUrl) {
			}

		});
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setSavePassword(false);
		webViewSettings.setJavaScriptEnabled(true);

		/**
		 * enable windows open by javascript
		 */
		webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		/**
		 * enable access local file by web view
		 */
		webViewSettings.setAllowFileAccess(true);

		/**
		 * turn on plug in
		 */
		webViewSettings.setPluginState(PluginState.ON);
		/*
		 * zoom setting
		 */
		webViewSettings.setSupportZoom(false);
		// Zoom is off for the overlay. The database path is an app-private "databases" directory
		// that `getDir` creates if needed, and cached content is used before the network.
		webViewSettings.setDisplayZoomControls(false);
		webViewSettings.setBuiltInZoomControls(false);
		webViewSettings.setUseWideViewPort(true);
		webViewSettings.setLoadWithOverviewMode(true);

		webViewSettings.setRenderPriority(RenderPriority.HIGH);
		webViewSettings.setEnableSmoothTransition(true);
		webViewSettings.setDatabaseEnabled(true);
		webViewSettings.setDomStorageEnabled(true);

		String appCachePath = context.getDir("databases", Context.MODE_PRIVATE)
				.getPath();
		webViewSettings.setDatabasePath(appCachePath);
		webViewSettings.setSaveFormData(true);
		webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webView.setWebChromeClient(new WebChromeClient() {
			/**
			 * Setting the progress for the progress bar
			 */
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				webCtrl.onProgressChanged(newProgress);
				// The bar becomes visible on any progress above zero and is hidden again at 100.
				if (newProgress > 0) {
					if (progressBar.getVisibility() != View.VISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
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

	void initBackgroundWebView() {
		// Wires the error panel: the settings button opens Wi-Fi settings, and the reload button
		// retries `lastErrorUrl`.
		bgWebView = (ScrollWebView) rootView.findViewById(R.id.webView_ctrl_bg);
		errorLayout = (RelativeLayout) rootView.findViewById(R.id.rlErrorLayout);
		settingButton = (TextView) rootView.findViewById(R.id.tvweb_setting);
		reloadButton = (TextView) rootView.findViewById(R.id.tvweb_reload);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				((Home) context).startActivityForResult(intent, 0);
			}
		});
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (lastErrorUrl != null && lastErrorUrl.startsWith("http"))
					bgWebView.loadUrl(lastErrorUrl);
			}
		});
		errorLayout.post(new Runnable() {
			@Override
			public void run() {
				// After layout, both error buttons are set to the wider of the two widths.
				int settingWidth = settingButton.getWidth();
				int reloadWidth = reloadButton.getWidth();
				if (settingWidth > reloadWidth)
					reloadButton.setWidth(settingWidth);
				else
					settingButton.setWidth(reloadWidth);
			}
		});

		// Provisional bar that is never attached; `initWebView`, which runs next, replaces the
		// field with the layout's bar.
		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		bgWebView.setSaveEnabled(true);
		bgWebView.setWebChromeClient(new WebChromeClient() {
			/**
			 * Setting the progress for the progress bar
			 */
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (AppConfig.verboseLogging)
					Log.d("web", "webview_onProgressChanged:" + newProgress);
				if (newProgress > 0) {
					if (progressBar.getVisibility() != View.VISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}
				progressBar.setProgress(newProgress);
				progressBar.postInvalidate();
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (title != null && title.length() > 0) {
					pageTitle = title;
				} else {
					pageTitle = "Title";
				}
			}
		});
		bgWebView.requestFocus();
		bgWebView.requestFocusFromTouch();
		bgWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (bgWebView != null) {
						bgWebView.requestFocus();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("TAG", "click problem :mwebView_ctrl.onTouch"
							+ e.toString());
				}
				return false;
			}
		});

		// The background controller does not save cache, and its JS commands are handled below
		// rather than by `onWebClick`.
		bgWebCtrl = new OhaWebViewCtrl(context, bgWebView, null,
				((Home) context).homeManager.webOptions);
		bgWebCtrl.SetIsSaveCache(false);
		bgWebCtrl.setJsInterface(new CommandHandler() {
			@Override
			public String runCommand(String line) {
				return null;
			}

			@Override
			public void swift() {
				jsListener.swift();
			}

			@Override
			public void writeBytes(int index, byte[] values) {
				webCallback.onSaveData(index, values);
			}

			@Override
			public String readValue(int op, byte page, byte key, int bitLength) {
				return webCallback.buildCommand(op, page, key, bitLength);
			}

			@Override
			public void sendTest(String mode) {
			}

			@Override
			public void stopPolling() {
			}
		});
		bgWebCtrl.setonWebCtrl(new OhaWebViewCtrl.OnWebControlListener() {
			public void onDownloadFail() {
			}

			public void onCancel() {
			}

			public void onError(String errorCode, String message, boolean isToFile) {
				((Home) context).relayToManager("A_EX", message, isToFile);
			}

			public void onMailto(String url) {
				if ((url.indexOf("http://") == 0)
						|| (url.indexOf("https://") == 0)) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} else if (url.indexOf("mailto:") == 0) {
					Uri email = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_SENDTO, email);
					context.startActivity(intent);
				}
			}

			public String onJsCommand(int pageId, String cmd, String param, String url) {
				if (AppConfig.verboseLogging)
					Log.i(OhaOptions.logTag,
							"FragmentOhaWebCtrl.onWebClick :" + url);
				// Handles toasts and cookies like `onWebClick`, but always with bg=true and
				// session -1, and without `bodySize` layout commands. A toast, like any unmatched
				// URL, falls through to `getSetting`.
				if (url.compareTo("oha://updateUrl") == 0) {
					return null;
				} else if (url.startsWith("oha://showToast_")) {
					String[] key = url.split("_");
					if (key.length >= 2) {
						try {
							String msg = URLDecoder.decode(key[1],
									"utf-8");
							handler.post(new UrlTask(msg) {
								public void run() {
									Toast.makeText(context, url, Toast.LENGTH_SHORT)
											.show();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (url.indexOf("oha://cookie") == 0) {
					String[] cookies = url.replace("_", "_@").split("_");
					int i = 0;
					for (String $_ : cookies) {
						cookies[i] = $_.substring(1, $_.length());
						if (AppConfig.verboseLogging)
							Log.d("oha web view", "cookie sub string " + i + ":"
									+ cookies[i]);
						i++;
					}
					if (AppConfig.verboseLogging)
						Log.d("oha web view", url + " : begin");
					if (cookies.length == 4) {
						if (cookies[1].indexOf("write") == 0) {
							if (SettingsStore.addCookie(true, -1, cookies[2],
									cookies[3])) {
								if (AppConfig.verboseLogging)
									Log.d("oha web view", url + " : ok");
							} else {
								if (AppConfig.verboseLogging)
									Log.d("oha web view", url + " : fail");
							}
						} else if (cookies[1].indexOf("read") == 0) {
							String ret = SettingsStore.getCookie(true, -1,
									cookies[2]);
							if (AppConfig.verboseLogging)
								Log.d("oha web view", url + " : " + ret);
							if (ret.indexOf("null") >= 0) {
								ret = cookies[3];
							}
							return ret;
						}
					}
					if (cookies.length == 3) {
						if (cookies[1].indexOf("remove") == 0) {
							SettingsStore.removeCookie(true, -1, cookies[2]);
						}
					}
					if (cookies.length == 2) {
						if (cookies[1].indexOf("removeAll") == 0) {
							SettingsStore.clearCookieList(true, -1);
						}
					}
					return null;
				}
				return webCallback.getSetting(-1,
						((Home) context).homeManager.settingKey, url);
			}

			public void onWebFinish(String url) {
				if (OhaOptions.logEnabled)
					Log.i("TENS",
							"FragmentOhaWebCtrl._WebViewController_bg.OnWebFinish("
									+ url + ")");
				// Any finished page other than the local error page hides the error panel.
				if (url.indexOf("file:///android_asset/html/error_page/default") != 0
						&& errorLayout.getVisibility() == View.VISIBLE)
					errorLayout.setVisibility(View.INVISIBLE);
				if (bgWebCtrl.isPageFinished()) {
					if (AppConfig.verboseLogging)
						Log.i(AppConfig.logTag,
								"ragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
					if (bgLoadSemaphore != null) {
						bgLoadSemaphore.release();
					}
				}
				// Reaching about:blank, after `goBack` or `close`, closes the panel and disables
				// the service.
				if (url.equals("about:blank")) {
					close();
					((Home) context).setServiceEnabled(false);
				}
			}

			@Override
			public void onPageStarted2(String url) {
				if (AppConfig.verboseLogging) {
					Log.d("webview", "_WebViewController_bg web onWebStart:"
							+ url);
				}
			}
		});
		bgWebCtrl.setonWebUrlLoading(new OhaWebViewCtrl.OnUrlLoadingListener() {
			public void onReceivedError2(WebView view, int errorCode, String description,
					String failingUrl) {
				// The local error page is never loaded for its own failure. That check prevents an
				// endless error loop.
				lastErrorUrl = failingUrl;
				errorLayout.setVisibility(View.VISIBLE);
				if (failingUrl.indexOf("file:///android_asset/html/error_page/default") != 0) {
					String errorUrl;
					String homeDir = LanguageManager.getCountryCode(context);
					String language = homeDir.equals("CN")
							|| homeDir.equals("TW") ? homeDir : "en";
					language = language.toLowerCase();
					String encodedUrl = failingUrl;
					try {
						encodedUrl = URLEncoder.encode(failingUrl, "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
						encodedUrl = "";
					}
					errorUrl = String.format("%s_%s.html?URL=%s",
							"file:///android_asset/html/error_page/default", language, encodedUrl);
					if (AppConfig.verboseLogging)
						Log.d("mass web", "onReceivedError call error page "
								+ errorUrl);
					view.loadUrl(errorUrl);
				}
			}
		});

		/*
		 * statements to set the properties for WebView
		 */
		WebSettings webViewSettings = bgWebView.getSettings();
		// Unlike the overlay, the background page allows pinch zoom but shows no zoom buttons.
		webViewSettings.setJavaScriptEnabled(true);
		/**
		 * enable windows open by javascript
		 */
		webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		/**
		 * enable access local file by web view
		 */
		webViewSettings.setAllowFileAccess(true);
		/**
		 * turn on plug in
		 */
		webViewSettings.setPluginState(PluginState.ON);
		/*
		 * zoom set to true
		 */
		webViewSettings.setSupportZoom(true);
		webViewSettings.setDisplayZoomControls(false);
		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setUseWideViewPort(true);
		webViewSettings.setLoadWithOverviewMode(true);
		webViewSettings.setRenderPriority(RenderPriority.HIGH);
		webViewSettings.setEnableSmoothTransition(true);
		webViewSettings.setDatabaseEnabled(true);
		webViewSettings.setDomStorageEnabled(true);
		String appCachePath = context.getDir("databases", Context.MODE_PRIVATE)
				.getPath();
		webViewSettings.setDatabasePath(appCachePath);
		webViewSettings.setSaveFormData(true);
		webViewSettings.setDomStorageEnabled(true);
		webViewSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		bgWebView.setOnScrollChangedCallback(new FragmentOhaWebCtrl.LayoutListener() {
			// Tracks whether the overlay is currently shown, so each animation runs once per
			// change of state.
			boolean barVisible = true;

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				if (AppConfig.verboseLogging)
					Log.d("webview",
							String.format(
									"We Scrolled etc...%d;%d,ol:%d,ot:%d", l, t,
									oldl, oldt));
				if (!barLayout)
					return;
				// show the bar again when scrolling up or near the top
				if ((oldt - t > 30) || (t < 200)) {
					if (barVisible)
						return;
					if (AppConfig.verboseLogging)
						Log.d("webview",
								String.format("We Scrolled SetTabViewStatus"));
					PopupUtil.applyAnimation(webView,
							PopupUtil.AnimationType.Alpha);
					webView.setVisibility(View.VISIBLE);
					barVisible = true;
				} else {
					if (!barVisible)
						return;
					// Downward scrolls of 30 px or less leave the overlay alone. For example, a
					// scroll from 500 to 520 changes nothing, while one from 500 to 540 hides it.
					if (t - oldt > 30) {
						if (AppConfig.verboseLogging)
							Log.d("webview", String
									.format("We Scrolled SetTabViewInVisible"));
						PopupUtil.applyAnimation(webView,
								PopupUtil.AnimationType.TranslateBT);
						webView.setVisibility(View.GONE);
						barVisible = false;
					}
				}
			}

			@Override
			public void onVisibilityChanged(boolean visible) {
			}
		});
	}

	/**
	 * Called by `close` before the views are torn down; `close` calls it without a null check.
	 */
	public interface CloseListener {
		void onClose();
	}
}
