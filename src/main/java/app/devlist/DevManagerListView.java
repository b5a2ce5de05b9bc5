/*
 * Builds and drives a list screen of pages held by a PageManager: one inflated root layout holds a
 * ListView, OTG, Bluetooth and web icons, and an embedded ManualWebView. DeviceAdapter reads
 * deviceList.allPages live on each call, so rows show whatever the shared PageManager holds when
 * the list redraws. Taps and dialog choices are passed on through ActionListener, which must be
 * set with setListener before any click arrives. showView, through initView, must run before
 * refreshList, the icon setters or openWebView can act, because initView fills the view fields.
 * The adapter is created lazily, only when allPages is non-empty, by onResume or refreshList.
 */
package app.devlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.log.AppLog;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.OHA.utility.TitleEditDialog;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.ManualWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DevManagerListView {

	/**
	 * Cast to Home in refreshList, onResume, editItem, showActionBar and getView, so it must be a
	 * Home activity.
	 */
	Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Set to true by showView; nothing in this class sets it back to false.
	 */
	public boolean viewShown = false;

	DeviceAdapter adapter = null;
	ListView listView = null;

	/**
	 * Cleared by refreshList, onPause, onResume and every adapter notifyDataSetChanged; this class
	 * never adds entries to it.
	 */
	public List<String> pendingNames = new ArrayList<String>();

	/**
	 * Keeps onResume and refreshList from creating a second DeviceAdapter; once true, nothing here
	 * resets it.
	 */
	public boolean adapterAttached = false;
	/**
	 * Together with otgConnected and AppPreferences.usbOtgStatus this picks the OTG icon;
	 * otgConnected also decides whether a long press on that icon is handled.
	 */
	boolean otgReady = true;
	boolean otgConnected = false;

	private View rootView;

	/**
	 * Bound to the main looper, so work posted from any thread updates views on the UI thread.
	 */
	Handler handler;

	public static interface ActionListener {
		public void showWebs();

		public void openOtg();

		public boolean onOtgLongClick();

		public void toggleBluetooth();

		public void moreFiles();

		public void runItem(int position);

		public void updateItem(int position);

		public void checkItem(int position);

		public void shareItem(int position);

		public void openItem(int position);

		public void removeItem(int position);

		public void deleteItem(int position);

		public void renameItem(int position, String title, String subTitle);

		public void onFavoriteChanged(int position);
	}

	ActionListener listener;

	/**
	 * Row source for the adapter and item listeners; each refreshList run replaces it with
	 * Home.homeManager, so later reads use that instance.
	 */
	PageManager deviceList;

	public DevManagerListView(Context context, PageManager deviceList) {
		AppLog.trace("DevManagerListView DevManagerListView");

		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; showView attaches it to the screen.
		rootView = inflater.inflate(R.layout.dev_manager_list_view, null);

		handler = new Handler(Looper.getMainLooper());

		this.deviceList = deviceList;
		if (this.context == null) {
			Log.e("_context null",
					"DevManagerListView:context null");
		} else {
			if(AppConfig.verboseLogging)
				Log.i("_context null",
					"DevManagerListView:context null = false");
		}

		// With no context, the failure is recorded in SettingsStore and the constructor stops,
		// leaving the handler and views unused.
		if (this.context == null) {
			Log.e("_context null",
					"DevManagerListView:onCreateView _context null");
			SettingsStore.setInitUiFailed(true);
			return;
		} else {
			if(AppConfig.verboseLogging)
				Log.i("_context null",
					"DevManagerListView:onCreateView _context null=false");
		}

	}

	/**
	 * Kept in a field so the item menu's click handlers can dismiss it; each showItemMenu call
	 * replaces it.
	 */
	private AlertDialog dialog;

	/**
	 * Shows a list dialog built from a string array; picking an entry or Cancel both end with a
	 * dismiss through the stored dialog field.
	 */
	private void showItemMenu(final int position) {
		String[] itemSelArray = context.getResources().getStringArray(
				R.array.device_item_sel_array);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.dev_manager));

		builder.setItems(itemSelArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cases follow the order of R.array.device_item_sel_array: edit, delete after
				// confirmation, remove, next version, previous version. Reordering the array changes
				// which action runs.
				switch (which) {
				case 0:
					editItem(position);
					break;
				case 1:
					confirmDelete(position);
					break;
				case 2:
					listener.removeItem(position);
					break;
				case 3:
					listener.openItem(position);
					break;
				case 4:
					listener.shareItem(position);
					break;
				default:
					break;
				}
				// Runs for every choice, the default case included, so the menu never stays open
				// after a tap.
				DevManagerListView.this.dialog.dismiss();
			}
		});
		builder.setNegativeButton(context.getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DevManagerListView.this.dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.show();

	}

	/**
	 * The title lookup is bounds-checked: a position past the end leaves the title empty, yet OK
	 * still calls deleteItem with that same position.
	 */
	void confirmDelete(final int position) {
		String title = "";
		if (position < deviceList.allPages.size()) {
			title = deviceList.allPages.get(position).title;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getText(R.string.dev_manager));
		builder.setMessage(context.getText(R.string.del_msg) + "\n" + title
				+ "?");
		// One handler serves both buttons and switches on which; only BUTTON_POSITIVE acts.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (AppConfig.verboseLogging) Log.d("test", "ItemDel_Click"
						+ String.format("%d:%d", position, which));

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if (AppConfig.verboseLogging) Log.d("test", "ItemDel_Click"
							+ String.format("%d:%d pos", position, which));
					listener.deleteItem(position);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					if (AppConfig.verboseLogging) Log.d("test", "ItemDel_Click"
							+ String.format("%d:%d BUTTON_NEGATIVE", position, which));
					break;
				}
			}
		};
		builder.setPositiveButton(context.getText(R.string.OK), clickListener);
		builder.setNegativeButton(context.getText(R.string.Cancel), clickListener);
		builder.show();
	}

	/**
	 * The "&" test uses indexOf, so model "&abc" gives 0 and may be renamed, while "abc&" gives 3
	 * and only shows a toast. An index past the end skips the check and opens the dialog with
	 * empty texts.
	 */
	void editItem(final int index) {
		String oldTitle = "";
		String oldSubtitle = "";
		if (index < deviceList.allPages.size()) {
			// Only user pages (model name starting with "&") can be renamed
			if(deviceList.allPages.get(index).modelName.indexOf("&") != 0) {
				Toast.makeText(context, context.getString(R.string.title_no_edit), Toast.LENGTH_SHORT).show();
				return;
			}
			oldTitle = deviceList.allPages.get(index).title;
			oldSubtitle = deviceList.allPages.get(index).subtitle;
		}

		TitleEditDialog ted =
				new TitleEditDialog(context, oldTitle, oldSubtitle);
		ted.setListener(new TitleEditDialog.TitleEditListener() {

			@Override
			public void onResult(boolean isEdited, String title, String subTitle) {
				if (isEdited) {
					String url = deviceList.allPages.get(index).strSoftwareUrl;
					String model = deviceList.allPages.get(index).modelName;
					String configUrl = deviceList.allPages.get(index).strConfigUrl;
					// renameItem gets the index from Home.getOhaPageIndex, not the list position,
					// unlike the other ActionListener item calls.
					int pageIndex = ((Home)context).getOhaPageIndex(model, url, configUrl);
					listener.renameItem(pageIndex, title, subTitle);

					// Rebinds the rows so getView reads the titles again.
					adapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Returns early until initView has set listView. The work is posted to the main thread, and
	 * any exception inside it is printed and swallowed.
	 */
	public void refreshList() {
		AppLog.trace("DevManagerListView RefreshList");

		if (listView == null) {
			return;
		}

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					pendingNames.clear();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					// Looked up on every run; with no pages it is raised over the list.
					View emptyView = rootView.findViewById(R.id.emptyView);
					Home parent = (Home) context;
					deviceList = parent.homeManager;
					if (deviceList.allPages.size() < 1) {
						emptyView.bringToFront();
					}
					else {
						// The first pages came after the last resume: the list gets its adapter now.
						if (!adapterAttached) {
							adapter = new DeviceAdapter(context);
							listView.setAdapter(adapter);
							adapterAttached = true;
							listView.setEmptyView(emptyView);
						}
						// An open manual web view stays on top; the list is raised only when none
						// is shown.
						if (manualView == null || !manualView.shown)
							if (listView != null)
								listView.bringToFront();

					}

					// Runs after the list state is settled, on both the empty and non-empty paths.
					parent.checkOtgSetting();

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Call once per rootView: a second call would add a view that already has a parent, which
	 * ViewGroup rejects.
	 */
	public void showView(ViewGroup parentView) {
		AppLog.trace("DevManagerListView ShowView");
		viewShown = true;

		parentView.addView(rootView);
		initView();

	}

	/**
	 * Failures while dismissing the progress popup are logged, not thrown.
	 */
	public void stopLoadUrl() {
		try {
			AppLog.trace("DevManagerListView StopLoadUrl");
			PopupUtil.dismissProgress();
		} catch (Exception e) {
			Log.e("StopLoadUrl", "StopLoadUrl" + e.toString());
		}
	}

	String getLogTag() {
		return "DevManagerListView";
	}

	/**
	 * Resolves every view field and wires the click handlers, which all call listener, so
	 * setListener must come before the first tap.
	 */
	protected void initView() {
		AppLog.trace("DevManagerListView initView");

		bluetoothIcon = (ImageView) rootView.findViewById(R.id.ivBluetooth);
		otgIcon = (ImageView) rootView.findViewById(R.id.ivOtg_main_list);
        webIcon = (ImageView) rootView.findViewById(R.id.iv_www_main_list);
        // Applies OTG state set before the icon existed, such as a setOtgConnected call made
        // before showView.
        setOtgConnected(otgConnected);
		otgIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.openOtg();
			}
		});
		otgIcon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returns false while not connected, so the long press is not consumed.
				if (otgConnected)
					return listener.onOtgLongClick();
				return false;
			}
		});
		bluetoothIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.toggleBluetooth();
			}
		});
        webIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.showWebs();
            }
        });

		listView = (ListView) rootView.findViewById(R.id.fra_list_main);
		listView.setLongClickable(true);

		final View emptyView = rootView.findViewById(R.id.emptyView);
		listView.setEmptyView(emptyView);

		RelativeLayout webContainer = (RelativeLayout) rootView
				.findViewById(R.id.rRelativeLayout);
		// The container the manual web view is shown in; onResume and openWebView bring it to the
		// front.
		this.webContainer = (RelativeLayout) rootView
				.findViewById(R.id.rRelativeLayout_All);

		ImageView btnAddPage = (ImageView) rootView
				.findViewById(R.id.ivAddPage);
		moreFilesButton = (Button) rootView.findViewById(R.id.btnMoreFiles);
		moreWebsButton = (Button) rootView.findViewById(R.id.btnMoreWebs);
		moreFilesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.moreFiles();
			}
		});
		moreWebsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty URL opens the web view with no target page.
				showWebView("");
			}
		});

		// openWebView and handleBack both rely on this view existing.
		if (context != null) {
			manualView = new ManualWebView(context);
			manualView.setCloseListener(new ManualWebView.CloseListener() {
				@Override
				public void onClose() {
					showActionBar();
				}
			});
		}

        // The bottom bar stays visible only when AppPreferences.forGmp is set.
        if (!AppPreferences.forGmp) {
            RelativeLayout rlBottom = (RelativeLayout) rootView.findViewById(R.id.rlBottom);
            rlBottom.setVisibility(View.GONE);
        }
	}

	/**
	 * Attached to each row view with setTag, so a recycled row reuses its looked-up child views.
	 */
	static class ViewHolder {
		RelativeLayout layout = null;
		TextView nameView;
		TextView discussView;
		TextView modelView;
		ImageView iconView;
		ImageView infoIcon;
		TextView updateButton;
		ImageView favoriteIcon;
		ImageView checkedIcon;
	}

	RelativeLayout webContainer;
    Button moreFilesButton;
    Button moreWebsButton;

	/**
	 * Returns true when the back press closed the manual web view; false leaves it to the caller.
	 */
	public boolean handleBack() {
		if (manualView != null && manualView.shown) {
			manualView.close();
			showActionBar();
			return true;
		}

		return false;
	}

	ManualWebView manualView = null;

	public void onPause() {
		if(AppConfig.verboseLogging) {
			Log.i(getLogTag(), "DevManagerListView.onPause ");
		}
		pendingNames.clear();
	}

	/**
	 * An open manual web view only raises its container and skips the rest, orientation check
	 * included. After clearListView, listView is null and initView runs again here.
	 */
	public void onResume() {
		AppLog.trace("DevManagerListView onResume");

		if (context == null) {
			if(AppConfig.verboseLogging) {
				Log.e("_context null",
					"_context null (DevManagerListView)onResume");
			}

			return;
		}

		if (manualView != null && manualView.shown) {
			webContainer.bringToFront();
			return;
		}
		pendingNames.clear();

		if(AppConfig.verboseLogging) {
			Log.i(getLogTag(), "DevManagerListView.onResume ");
		}

		if (listView == null) {
			if(AppConfig.verboseLogging) {
				Log.i(getLogTag(), "DevManagerListView.onResume: initview ");
			}
			initView();
		}

		if (!adapterAttached) {

			if (deviceList.allPages.size() > 0) {
				adapter = new DeviceAdapter(context);
				listView.setAdapter(adapter);
				adapterAttached = true;

				final View emptyView = rootView.findViewById(R.id.emptyView);
				listView.setEmptyView(emptyView);

				listView.bringToFront();
			}
		}

		// Posted so the orientation check runs after the current UI work. When the requested
		// orientation differs from Home.displayMode it is reset, and the fragment adapter, if
		// present, is told to rebind.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Home home = (Home) context;
				int curOrientation = home.getRequestedOrientation();
				int defOrientation = home.displayMode;

				if (curOrientation != defOrientation) {
					((Home) context)
							.setRequestedOrientation(defOrientation);
					if(home.fragmentAdapter != null) {
						AppLog.trace("DevManagerListView.notifyDataSetChanged()");
						((Home) context).relayToManager("A_EVEN", "DevManagerListView.notifyDataSetChanged()", true);

						home.fragmentAdapter.notifyDataSetChanged();
					}

				}

			}
		});

	}

	/**
	 * With listView null, refreshList does nothing and the next onResume calls initView again.
	 */
	public void clearListView() {
		listView = null;
	}

	/**
	 * Sets the image on the caller's thread, unlike the OTG setters, and needs initView to have
	 * run first.
	 */
	public void setBluetoothIcon(boolean enable) {
		if (enable) {
			bluetoothIcon.setImageResource(R.drawable.bluetooth_enable);
		} else {
			bluetoothIcon.setImageResource(R.drawable.bluetooth_disable);
		}
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	ImageView otgIcon = null;
	ImageView bluetoothIcon = null;
    ImageView webIcon = null;

	/**
	 * The posted check reads otgReady when it runs, not when it was posted. Ready and connected
	 * gives otg_connect; ready, not connected and usbOtgStatus 0 or 1 gives gray; all other cases
	 * fall through to red, e.g. ready, not connected, status 2.
	 */
	public void setOtgReady(boolean isReady) {
		otgReady = isReady;
		if (otgIcon != null) {
			otgIcon.post(new Runnable() {
				@Override
				public void run() {
					int usbStatus = AppPreferences.usbOtgStatus;

					if (otgReady)
						if (otgConnected) {
							otgIcon.setImageResource(R.drawable.otg_connect);
							return;
						} else if (usbStatus == 1
								|| usbStatus == 0) {

							otgIcon.setImageResource(R.drawable.otg_warning_gray);
							return;

						}

					otgIcon.setImageResource(R.drawable.otg_warning_red);
				}
			});

		}
	}

	/**
	 * Connected shows otg_connect, but only if the icon existed at call time. Not connected picks
	 * gray or red from otgReady alone, without the usbOtgStatus test used by setOtgReady.
	 */
	public void setOtgConnected(boolean isConnected) {
		otgConnected = isConnected;

		if (isConnected) {
			if (otgIcon == null)
				return;

			handler.post(new Runnable() {
				@Override
				public void run() {
					otgIcon.setImageResource(R.drawable.otg_connect);
				}
			});
		} else
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (otgReady) {
						if (otgIcon == null)
							return;

						otgIcon.setImageResource(R.drawable.otg_warning_gray);
					} else {
						if (otgIcon == null)
							return;

						otgIcon.setImageResource(R.drawable.otg_warning_red);
					}
				}
			});

	}

	/**
	 * With the manual web view open, its views are set up again; otherwise
	 * Home.setServiceEnabled(false) is called.
	 */
	public void showActionBar() {
		AppLog.trace("DevManagerListView"+" showActionBar"+" cp0");
		if (manualView != null && manualView.shown) {
			manualView.setupViews();
		} else
			((Home) context).setServiceEnabled(false);
	}

	public void showWebView(String url) {
		AppLog.trace("DevManagerListView showWebView");
		openWebView(url, false);
	}

	/**
	 * Needs initView to have created manualView and webContainer. The search page is swapped for
	 * the alternative one when any of the three locale tests is true.
	 */
	public void openWebView(String url, boolean isScratch) {
		String defSearch = context.getString(R.string.google_search);
		String chinaSearch = context.getString(R.string.baidu_search);

		Configuration cfg = context.getResources().getConfiguration();

		// Chinese locales use the alternative search page
		boolean isChinese =
				cfg.locale == Locale.CHINA ||
				Locale.getDefault().equals(Locale.CHINA) ||
				AppPreferences.inChina;

		if (isChinese) {
			defSearch = chinaSearch;
		}
		// Marks the view ready before showWithUrl receives the URL.
		manualView.ready = true;
		manualView.showWithUrl(webContainer, url, defSearch, isScratch);
		webContainer.setVisibility(View.VISIBLE);
		webContainer.bringToFront();
	}

	/**
	 * Each item listener stores the row position at bind time; getView attaches fresh ones on
	 * every bind, so recycled rows never keep an old position.
	 */
	class ItemInfoClickListener implements View.OnClickListener {
		private int position;

		ItemInfoClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			if (AppConfig.verboseLogging) Log.d("test", "ItemInfo_Click"
					+ String.format("%d", position));
			String strVersion = context.getResources().getString(R.string.Version_);
			// The message is the version label, a ";" and the page's pageVersion; the OK button
			// only closes the dialog.
			String strMsg = strVersion + ";"
					+ deviceList.allPages.get(position).pageVersion;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getText(R.string.dev_manager));
			builder.setMessage(strMsg);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			builder.setPositiveButton(context.getText(R.string.OK), listener);
			builder.show();

		}
	}

	class ItemUpdateClickListener implements View.OnClickListener {
		private int position;

		ItemUpdateClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			if (AppConfig.verboseLogging) Log.d("test", "ItemUpdate_Click"
					+ String.format("%d", position));

			listener.updateItem(position);
		}
	}

	/**
	 * syncPageVersion changes the data first; refreshList posts its redraw, so onFavoriteChanged
	 * is called before the list actually rebinds.
	 */
	class ItemFavoriteClickListener implements View.OnClickListener {
		private int position;

		ItemFavoriteClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			if (AppConfig.verboseLogging) Log.d("test", "ItemFavorite_Click"
					+ String.format("%d", position));
			deviceList.syncPageVersion(position);
			refreshList();

			listener.onFavoriteChanged(position);
		}
	}

	class ItemLongClickListener implements View.OnLongClickListener {
		private int position;

		ItemLongClickListener(int pos) {
			position = pos;
		}

		@Override
		public boolean onLongClick(View v) {
			showItemMenu(position);
			return true;
		}
	}

	class ItemCheckClickListener implements View.OnClickListener {
		private int position;

		ItemCheckClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			listener.checkItem(position);
		}
	}

	/**
	 * A page whose ohaListIndex is below zero, the same test that shows check_un, is not run; a
	 * position past the end is still passed to runItem.
	 */
	class ItemRunClickListener implements View.OnClickListener {

		private int position;

		ItemRunClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			if (AppConfig.verboseLogging) Log.d("test", "onClick" + "+ ibRun"
					+ String.format("%d", position));
			if(deviceList.allPages.size() > position)
				if(deviceList.allPages.get(position).ohaListIndex < 0)
					return;

			listener.runItem(position);
		}
	}

	/**
	 * Holds no copy of the pages: the count and items come straight from deviceList.allPages, so a
	 * size change needs notifyDataSetChanged before the ListView asks again.
	 */
	class DeviceAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public DeviceAdapter(Context context) {
			inflater = DevManagerListView.this.inflater;
		}

		@Override
		public int getCount() {
			return deviceList.allPages.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end; getView then returns the row without binding it.
			if (position < deviceList.allPages.size())
				return deviceList.allPages.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so an id follows the row slot, not the page, when pages move.
			return position;
		}

		/**
		 * Creates a ViewHolder for a new row or reuses the tagged one, then fills texts, icons,
		 * background and listeners. Any exception is logged and the row is returned partly bound.
		 */
		public synchronized View getView(final int position, View view,
				ViewGroup parent) {
			try {
				Log.i("MainList", "MainList getView start");

				PageManager.PageInfo page = (PageManager.PageInfo) getItem(position);
				ViewHolder rc = null;
				if (view == null) {
					rc = new ViewHolder();
					view = inflater.inflate(R.layout.clom_main_list, null);

					rc.layout = (RelativeLayout) view
							.findViewById(R.id.llClickView);
					rc.nameView = (TextView) view.findViewById(R.id.tvName);
					rc.modelView = (TextView) view.findViewById(R.id.tvModel);
					rc.discussView = (TextView) view
							.findViewById(R.id.tvDiscuss);
					rc.iconView = (ImageView) view.findViewById(R.id.pic_info);

					rc.favoriteIcon = (ImageView) view
							.findViewById(R.id.ivFavorite);
					rc.checkedIcon = (ImageView) view
							.findViewById(R.id.ivChecked);
					rc.updateButton = (TextView) view
							.findViewById(R.id.btnUpdate);
					rc.infoIcon = (ImageView) view.findViewById(R.id.ivinfo);
					view.setTag(rc);
				} else {
					rc = (ViewHolder) view.getTag();
				}

				if (page == null) {
					return view;
				}

				String url = page.strSoftwareUrl;

				// Stays -1 when there is no context; getOhaPageIndex may also return -1, which
				// selects the fallback texts below.
				int ohaPageIndex = -1;
				String model = page.modelName;
				rc.modelView.setVisibility(View.GONE);
				String strTitle;
				String strSubTitle;
				if (context != null) {
					if (AppConfig.useOhaIndex) {
						ohaPageIndex = page.ohaPageIndex;
					} else {
						ohaPageIndex = ((Home)context).getOhaPageIndex(model, url, page.strConfigUrl);
					}
					strTitle = AppPreferences.getPageTitle(model, ohaPageIndex);
					strSubTitle = AppPreferences.getPageSubTitle(model, ohaPageIndex);

					if (AppConfig.verboseLogging) {
						Log.i(getLogTag(), "DevManagerListView.strTitle  :("
							+ ohaPageIndex + ")(" + position + ")" + strTitle+","+page.title);
						Log.i(getLogTag(), "DevManagerListView.strSubTitle :("
							+ ohaPageIndex + ")(" + position + ")" + strSubTitle+","+page.subtitle);
					}

					// Fall back to the page's own texts when no stored title exists
					if (ohaPageIndex == -1 || strTitle.equals("null")) {
						strTitle = page.title;
					}
					if (ohaPageIndex == -1 || strSubTitle.equals("null")) {
						strSubTitle = page.subtitle;
					}

					// Test configurations and debug builds show the index and source details
					if (page.strConfigUrl.indexOf("Test") > 0 || AppConfig.verboseLogging) {
						strTitle += ("_" + ohaPageIndex+"_"+page.strConfigUrl);
						strSubTitle+=("_"+page.modelName+"_"+page.strSoftwareUrl);
					}

					rc.nameView.setText(strTitle);
					rc.discussView.setText(strSubTitle);

					if (AppConfig.verboseLogging) {
						Log.i(getLogTag(), "DevManagerListView.getview 1 :("
							+ position + ")" + url+","+page.strConfigUrl+","+model);
						Log.i(getLogTag(), "DevManagerListView.getview 2 :("
							+ position + ")"+ ((Home)context).homeManager.pageTag+","+page.strConfigUrl+","+model);
					}

					// Every branch sets a background, because a recycled row would otherwise keep
					// the highlight of the page it last showed. With useOhaIndex, a row is
					// highlighted only when selectedOhaIndex is 0 or more and equal to its
					// ohaPageIndex.
					if (AppConfig.useOhaIndex) {
						int selIndex = ((Home)context).homeManager.selectedOhaIndex;
						if(selIndex >= 0 && selIndex == ohaPageIndex) {
							view.setBackgroundResource(R.drawable.bg_dark6);
						} else {
							view.setBackgroundResource(R.color.white);
						}
					} else
					if(PageManager.matchesPage(url, page.strConfigUrl, model,
							((Home)context).homeManager.pageTag,
							((Home)context).homeManager.pageDir,
							((Home)context).homeManager.pageUrl)) {

						view.setBackgroundResource(R.drawable.bg_dark6);
					} else {
						view.setBackgroundResource(R.color.white);
					}
				} else {
					rc.nameView.setText(page.title);
					rc.discussView.setText(page.subtitle);
				}

				// Favorite and check icons below are chosen from the page's flags on every bind.
				rc.iconView.setImageDrawable(page.icon);
				if (page.isDefault) {
					if(page.isFavorite) {
						rc.favoriteIcon.setImageResource(R.drawable.favorite);

					} else {
						rc.favoriteIcon.setImageResource(R.drawable.favorite_un);
					}
				} else {
					rc.favoriteIcon.setVisibility(View.INVISIBLE);
				}

				if(page.ohaListIndex < 0) {
					rc.checkedIcon.setImageResource(R.drawable.check_un);
				}
				else {
					rc.checkedIcon.setImageResource(R.drawable.check);
				}
				if (AppConfig.showUpdates && page.isUpdateAvailable) {
					rc.updateButton.setVisibility(View.VISIBLE);
				} else {
					rc.updateButton.setVisibility(View.INVISIBLE);
				}

				rc.infoIcon.setVisibility(View.VISIBLE);
				if (AppConfig.hideInfoIcon) {
					rc.infoIcon.setVisibility(View.INVISIBLE);
				}

				// The info icon, already set by hideInfoIcon above, is hidden on every row after
				// the first whose pageType is not 2; the first row keeps whatever hideInfoIcon
				// decided.
				if(page.pageType.byteValue() != 2 && position > 0)
					rc.infoIcon.setVisibility(View.INVISIBLE);

				// Listeners are made new on each bind so they carry this call's position.
				if (rc.layout != null) {
					rc.layout.setOnClickListener(new ItemRunClickListener(
							position));
				}
				if (rc.checkedIcon != null) {
					rc.checkedIcon
							.setOnClickListener(new ItemCheckClickListener(
									position));
				}
				if (rc.favoriteIcon != null) {
					rc.favoriteIcon
							.setOnClickListener(new ItemFavoriteClickListener(
									position));
				}
				if (rc.updateButton != null) {
					rc.updateButton.setOnClickListener(new ItemUpdateClickListener(
							position));
				}
				// Runs after the favorite image choice above, so the favorite icon ends up
				// invisible on every row.
				rc.favoriteIcon.setVisibility(View.INVISIBLE);
				rc.infoIcon.setOnClickListener(new ItemInfoClickListener(position));

				rc.layout
						.setOnLongClickListener(new ItemLongClickListener(
								position));

			} catch (Exception e) {

				e.printStackTrace();
				Log.e("MainList", "MainList Exception:" + e.toString());
			}
			return view;
		}

		/**
		 * Every redraw request also empties pendingNames.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			pendingNames.clear();
		}
	}

}
