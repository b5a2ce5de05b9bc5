/*
 * Builds the info and settings list for the host Home activity and opens the dialogs behind each
 * row. onCreateView keeps the inflater and context, then onResume calls loadItems, which picks
 * labels and icons by the omass, omass-variant and debug flags, binds an InfoAdapter and may show
 * a power-saving note. Each bound row gets an ItemClickListener that shifts its list position into
 * an action code, so one click handler serves all four menus. The dialogs either write
 * AppPreferences or SettingsStore directly or report through SettingListener, and they share the
 * dialog field for dismissal. onPause detaches the list and clears omassMode, so the owner has to
 * set the mode flags again before each resume.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oha.happydoit.R;
import com.syvimex.OHA.utility.AppContext;
import com.syvimex.OHA.utility.LanguageManager;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.HomeManager;
import com.syvimex.home.PageManager;
import com.syvimex.home.SettingsStore;
import com.syvimex.home.used_times;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DeviceUtils;

import java.util.Arrays;
import java.util.HashMap;

public class InfoFragment extends Fragment {

    /**
     * Chooses the omass menus in loadItems and the omass action codes in ItemClickListener;
     * onPause resets it to false, so it holds only until the next pause.
     */
    public boolean omassMode = false;
    /**
     * Only consulted when omassMode is true; it picks the five-row variant, whose rows are shifted
     * by two so that the first two map to codes -2 and -1.
     */
    public boolean omassVariant = false;

    Context context;
    ListView listView;
    String[] labels;
    int[] iconIds;
    RelativeLayout appNoteLayout;
    /**
     * Starts true but is refreshed from AppConfig.debugMenuEnabled only when loadItems builds a
     * non-omass menu; ItemClickListener reads it only in that case too.
     */
    boolean debugEnabled = true;

    public InfoFragment() {
    }

    /**
     * Set in onCreateView and shared with InfoAdapter and showAboutDialog, so neither can inflate
     * before the view has been created.
     */
    private LayoutInflater inflater = null;

    /**
     * Icon arrays run parallel to the label string arrays picked in loadItems. getView reads
     * iconIds[position] for every label index, so each array needs at least as many entries as its
     * labels, in the order of the action codes ItemClickListener assigns.
     */
    int[] omassIcons = new int[]{
            R.drawable.info_sounds,
            R.drawable.info_pad_note,
            R.drawable.info_about
    };

    int[] omassVariantIcons = new int[]{
            R.drawable.info_time,
            R.drawable.info_inout,
            R.drawable.info_sounds,
            R.drawable.info_pad_note,
            R.drawable.info_about
    };

    int[] menuIcons = new int[]{
            R.drawable.info_ble,
            R.drawable.info_language,
            R.drawable.info_sleep,
            R.drawable.info_sounds,
            R.drawable.info_about
    };

    int[] debugMenuIcons = new int[]{
            R.drawable.info_language,
            R.drawable.info_sleep,
            R.drawable.info_sounds,
            R.drawable.info_about,
            R.drawable.info_auto_update
    };

    /**
     * Sound dialog item i+1 stands for soundFiles[i], and item 0 means no end sound. The stored
     * AppPreferences.sounds is matched against these names with equals. Example: select01.ogg is
     * index 4, so item 5 starts checked.
     */
    public static final String[] soundFiles = {
            "button01a.ogg",
            "crrect_answer3.ogg",
            "powerdown01.ogg",
            "powerup10.ogg",
            "select01.ogg",
            "jump01.ogg",
            "magic6.ogg",
            "cat_like1a.ogg",
            "drum1.ogg"
    };

    /**
     * Holds the AlertDialog most recently built by a show...Dialog method; the OK handlers dismiss
     * through this field, so it always refers to the last dialog opened.
     */
    private AlertDialog dialog;

    /**
     * Host callback. onSoundChanged fires after a new sound file is stored, and
     * onOutputModeChanged receives the pulse width low byte with 256 added for output item 0. Both
     * are called without a null check, so setSettingListener must run before those dialogs are
     * used.
     */
    public interface SettingListener {
        void onSoundChanged();
        void onOutputModeChanged(int mode);
    }

    SettingListener settingListener;

    /**
     * Must run after onCreateView, since it reads getView() and context; onResume calls it each
     * time. Omass mode picks info_omass or info_omass_2; otherwise the debug flag picks
     * info_menu_debug or info_menu. Each is paired with a copy of its icon array, so iconIds does
     * not share storage with the declared arrays.
     */
    protected void loadItems() {
        if (omassMode) {
            if (omassVariant) {
                labels = getResources().getStringArray(R.array.info_omass_2);
                iconIds = Arrays.copyOf(omassVariantIcons, omassVariantIcons.length);
            } else {
                labels = getResources().getStringArray(R.array.info_omass);
                iconIds = Arrays.copyOf(omassIcons, omassIcons.length);
            }
        } else {
            debugEnabled = AppConfig.debugMenuEnabled;
            if (debugEnabled) {
                labels = getResources().getStringArray(R.array.info_menu_debug);
                iconIds = Arrays.copyOf(debugMenuIcons, debugMenuIcons.length);
            } else {
                labels = getResources().getStringArray(R.array.info_menu);
                iconIds = Arrays.copyOf(menuIcons, menuIcons.length);
            }
        }

        // A fresh adapter is set on every call, so the list is rebuilt from the current flags
        // after each resume.
        listView = (ListView) getView().findViewById(R.id.info_list_main);
        InfoAdapter adapter = new InfoAdapter(context);
        listView.setAdapter(adapter);

        showAppNote();
    }

    public void setSettingListener(SettingListener listener) {
        this.settingListener = listener;
    }

    /**
     * Caches a row's views in its tag. Menu rows fill rootLayout, nameView and iconView, while the
     * about row leaves rootLayout and nameView null; getView uses those nulls to tell the two
     * kinds apart when rebinding.
     */
    static class ViewHolder {
        RelativeLayout rootLayout = null;

        TextView nameView;
        ImageView iconView;

        TextView msgView;
        TextView noteLinkView;
        TextView webLinkView;
        TextView mailView;
    }

    /**
     * Adapter over labels and iconIds as loadItems left them. It borrows the fragment's inflater,
     * so it must be built after onCreateView.
     */
    class InfoAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public InfoAdapter(Context context){
            new HashMap<>();
            inflater = InfoFragment.this.inflater;
        }
        @Override
        public int getCount() {
            // Row count is the label count, so iconIds needs at least as many entries.
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels[position] ;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewholder;

            View view = convertView;
            String log_sting;

            if (view == null) {
                if (AppConfig.verboseLogging) Log.d("MainActivity","position1 = " + position);
                // Positions below getCount() get a menu row; any other position gets the about
                // layout with the version text and link captions.
                if (position < getCount()) {
                    view = inflater.inflate(R.layout.clom_info_main, null);
                    viewholder = new ViewHolder();

                    viewholder.rootLayout = (RelativeLayout) view.findViewById(R.id.llClickView);
                    viewholder.nameView = (TextView) view.findViewById(R.id.tvInfoName);
                    viewholder.iconView = (ImageView) view.findViewById(R.id.small_photo);

                    log_sting = String.format("InfoView getview:[%d]", position);
                    if (AppConfig.verboseLogging) Log.d("MainActivity", log_sting + labels[position]);
                    viewholder.nameView.setText(labels[position]);
                    viewholder.iconView.setImageResource(iconIds[position]);
                } else {
                    view = inflater.inflate(R.layout.clom_info_about, null);
                    viewholder = new ViewHolder();
                    viewholder.rootLayout = null;

                    viewholder.msgView = (TextView) view.findViewById(R.id.msg_tv);
                    viewholder.noteLinkView = (TextView) view.findViewById(R.id.tvNoteLink);
                    viewholder.webLinkView = (TextView) view.findViewById(R.id.tvWebLink);
                    viewholder.mailView = (TextView) view.findViewById(R.id.tvMail);

                    // Get Version name
                    String appVerName;
                    // When the package lookup fails, the text shows ver.. in place of the version.
                    try {
                        appVerName = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0).versionName;

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        appVerName = "ver..";
                    }

                    String serialNumber = DeviceUtils.getSerialNumber(context);
                    String info = PageManager.sIsFirstLaunch
                            ? AppConfig.isDebug
                            ? (serialNumber != null)
                            ? String.format("%s : %s \n\n%s : %s\n\n%s : %s\n%s : %s\n\n%s", getString(R.string.Version),
                            appVerName, getString(R.string.FwVersion), HomeManager.omassStatus, "Serial:", serialNumber, "UUID", ((Home)getActivity()).homeManager.getSelectedTabIndex() + "_" +HomeManager.omassFieldK+"_"+HomeManager.omassFieldL, getString(R.string.Copyright))
                            : String.format("%s : %s \n\n%s : %s\n\n%s", getString(R.string.Version), appVerName, getString(R.string.FwVersion), HomeManager.omassStatus, getString(R.string.Copyright))
                            : String.format("%s : %s \n\n%s : %s\n\n%s : %s\n\n%s", getString(R.string.Version), appVerName, getString(R.string.FwVersion), HomeManager.omassStatus, "UUID", ((Home)getActivity()).homeManager.getSelectedTabIndex() + "_" +HomeManager.omassFieldK+"_"+HomeManager.omassFieldL, getString(R.string.Copyright))
                            : (serialNumber != null)
                            ? String.format("%s : %s \n\n%s : %s\n\n%s", getString(R.string.Version), appVerName, "Serial:", serialNumber, getString(R.string.Copyright))
                            : String.format("%s : %s \n\n%s", getString(R.string.Version), appVerName, getString(R.string.Copyright));
                    viewholder.msgView.setText(info);

                    viewholder.noteLinkView.setText(getText(R.string.open_alert_title));
                    viewholder.webLinkView.setText(getText(R.string.webLinkName));
                    viewholder.mailView.setText(getText(R.string.mail));
                }
                view.setTag(viewholder);
            } else {
                if (AppConfig.verboseLogging) Log.d("MainActivity","position2 = " + 1);
                viewholder = (ViewHolder) view.getTag();
            }
            // nameView is null only for about rows, so they are not given a label or icon.
            if (viewholder.nameView != null) {
                viewholder.nameView.setText(labels[position]);
                viewholder.iconView.setImageResource(iconIds[position]);
            }
            // A new listener is attached on each bind so a recycled row reports its current
            // position; about rows have no rootLayout and stay unclickable.
            if ( viewholder.rootLayout !=null ) viewholder.rootLayout.setOnClickListener(new ItemClickListener(position));
            return view;
        }
    }



    /**
     * Turns a list position into an action code fixed at construction. The omass variant subtracts
     * two, so rows 0 to 4 become -2 to 2. The debug menu adds one, so rows 0 to 4 become 1 to 5.
     * The other menus use the position as it is. Example: debug row 4 becomes 5 and falls through
     * to the update dialog.
     */
    class ItemClickListener implements View.OnClickListener {
        private int position;

        ItemClickListener(int pos) {
            position = pos;
            if(omassMode && omassVariant) {
                position = pos - 1;
                position = position - 1;
            }
            // The debug menu has no float-button row, so its rows start at the language code.
            if(!omassMode && debugEnabled) {
                position = pos + 1;
            }

            if (AppConfig.verboseLogging) Log.d("MainActivity","position2 = " + position);
        }

        @Override
        public void onClick(View v) {
            if (AppConfig.verboseLogging) Log.d("test", "onClick+ ibRun" + String.format("%d",position) );

            // Omass codes: -2 opens used_times with the bIsUserTimmeCharge extra set to false, -1
            // opens the output mode dialog unless the lock is on, 0 opens sounds, 1 opens help and
            // 2 opens the agreement dialog. The branch returns, so the plain menu codes below are
            // not checked.
            if(omassMode) {
                if(position == -2) {
                    Intent intent = new Intent(getActivity(), used_times.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bIsUserTimmeCharge", false);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                if(position == -1) {
                    if (!HomeManager.lockState.locked)
                        showOutputModeDialog();
                    else
                        Toast.makeText(context, context.getText(R.string.ModeSettingErrorMsg), Toast.LENGTH_LONG).show();
                } else if (position == 0) {
                    showSoundDialog();
                } else if (position == 1)  {
                    // The scale compares the screen width in dp to 480 dp using float math.
                    // Example: 1080 px at density 3 gives 1080 / (480 × 3) = 1080 / 1440 = 0.75.
                    DisplayMetrics metrics = new DisplayMetrics();
                    metrics = getResources().getDisplayMetrics();
                    float scale = metrics.widthPixels / (480 * metrics.density);
                    PopupUtil.showHelpDialog(context, getString(R.string.open_alert_title), scale, ((Home)getActivity()).homeManager.isUhomassSource);
                } else if (position == 2)  {
                    DisplayMetrics metrics = new DisplayMetrics();
                    metrics = getResources().getDisplayMetrics();
                    float scale = metrics.widthPixels / (480 * metrics.density);
                    CheckBox alertOK = PopupUtil.showAgreementDialog(context, getString(R.string.open_alert_title), scale, true, ((Home)getActivity()).homeManager.isUhomassSource);
                    // The checkbox starts from SettingsStore.alertMsgShown and writes each change
                    // back at once, with no confirm step.
                    alertOK.setChecked(SettingsStore.alertMsgShown);

                    // Checkbox state listener
                    alertOK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            SettingsStore.setAlertMsgShown(isChecked);
                        }
                    });
                }
                return;
            } // if omass
            else if (position == 0) {
                ((Home)context).updateBlueFloatButton();
            } else if (position == 1) {
                // While HomeManager.lockState.locked is set, a toast appears in place of the
                // LanguageManager, just as the omass output mode item is refused.
                if (!HomeManager.lockState.locked)
                    new LanguageManager(context);
                else
                    Toast.makeText(context, context.getText(R.string.LangSetErrMsg), Toast.LENGTH_LONG).show();
            } else if (position == 2) {
                showSleepModeDialog();
            } else if (position == 3) {
                showSoundDialog();
            } else if (position == 4) {
                showAboutDialog();
            } else {
                // Any code above 4 lands here; with the five-row debug menu, that is its last row,
                // code 5.
                showUpdateDialog();
            }
        }
    }

    /**
     * Item 1 means auto update on and item 0 means off. The dialog opens on the stored
     * AppPreferences.autoUpdateMode and saves each tap immediately, so OK only acquires the wake
     * lock and closes.
     */
    private void showUpdateDialog() {
        int selected = 0;

        if (AppPreferences.autoUpdateMode) {
            selected = 1;
        }

        String[] array = context.getResources().getStringArray(R.array.UpdateSetting_array);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.UpdatMenuTitle));

        builder.setSingleChoiceItems(array, selected,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1: {
                                AppPreferences.setAutoUpdateMode(true);
                                break;

                            }

                            case 0: {
                                AppPreferences.setAutoUpdateMode(false);
                                break;
                            }

                            default: {
                                break;
                            }
                        } // switch
                    }// onClick

                });
        
        builder.setNegativeButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        acquireWakeLock();      // Set wake lock
                        InfoFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();

    }

    /**
     * Reports the chosen mode through settingListener without writing SettingsStore itself, so the
     * checked item on the next open follows whatever the listener stored in pulseWidth.
     */
    private void showOutputModeDialog() {
        // The mode is bit 8 of the stored pulse width word (its low byte is the width step). Item 0
        // starts checked when the word is 256 or more, otherwise item 1. This mirrors the +256
        // that onClick adds for item 0.
        int selected = SettingsStore.pulseWidth >= 256 ? 0 : 1;

        String[] array = context.getResources().getStringArray(R.array.OutputMode_array);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.OutputModeTitle));

        builder.setSingleChoiceItems(array, selected,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != 0) {
                            // Choosing a non-zero item reports only the low byte of the word.
                            // Choosing item 0 reports the low byte plus 256. With a word of
                            // 300: item 0 gives 300 and item 1 gives 44.
                            settingListener.onOutputModeChanged(SettingsStore.pulseWidth & 0xFF);
                        } else {
                            settingListener.onOutputModeChanged((SettingsStore.pulseWidth & 0xFF) + 256);
                        }
                    }// onClick
                }); // builder.setSingleChoiceItems

        builder.setNegativeButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfoFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a full-screen about popup rather than an AlertDialog, anchored to the list's parent.
     * It therefore needs listView to have been set by loadItems and not yet cleared by onPause.
     */
    void showAboutDialog() {
        String appVerName = "";
        try {
            appVerName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVerName = "ver..";
        }

        String serialNumber = null;
        // The serial stays null below API 9; otherwise AppConfig.useCustomSerial picks DeviceUtils
        // over Build.SERIAL. A null serial drops the serial line from the text below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (AppConfig.useCustomSerial)
                serialNumber = DeviceUtils.getSerialNumber(context);
            else
                serialNumber = Build.SERIAL;
        }
        String copyright = getString(R.string.Copyright);
        String info = "";
        if (AppConfig.hideBranding) copyright = "";

        info = PageManager.sIsFirstLaunch
                ? AppConfig.isDebug
                ? (serialNumber != null)
                ? String.format("%s : %s \n\n%s : %s\n\n%s : %s\n%s : %s\n\n%s", getString(R.string.Version),
                appVerName, getString(R.string.FwVersion), HomeManager.omassStatus, "Serial:", serialNumber, "UUID", ((Home)getActivity()).homeManager.getSelectedTabIndex() + "_" +HomeManager.omassFieldK+"_"+HomeManager.omassFieldL, copyright)
                : String.format("%s : %s \n\n%s : %s\n\n%s", getString(R.string.Version), appVerName, getString(R.string.FwVersion), HomeManager.omassStatus, copyright)
                : String.format("%s : %s \n\n%s : %s\n\n%s : %s\n\n%s", getString(R.string.Version), appVerName, getString(R.string.FwVersion), HomeManager.omassStatus, "UUID", ((Home)getActivity()).homeManager.getSelectedTabIndex() + "_" +HomeManager.omassFieldK+"_"+HomeManager.omassFieldL, copyright)
                : (serialNumber != null)
                ? String.format("%s : %s \n\n%s : %s\n\n%s", getString(R.string.Version), appVerName, "Serial:", serialNumber, copyright)
                : String.format("%s : %s \n\n%s", getString(R.string.Version), appVerName, copyright);

        View about = inflater.inflate(R.layout.dialog_about, null);

        final PopupWindow popup = new PopupWindow(about, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView message = (TextView) about.findViewById(R.id.msg_tv);
        message.setText(info);

        TextView srlinkNote = (TextView) about.findViewById(R.id.tvNoteLink);
        srlinkNote.setText(getText(R.string.RightOfPrivacy));
        TextView srlinkTermsOfUse = (TextView) about.findViewById(R.id.tvterms_of_use_title);

        TextView srlinkWeb = (TextView) about.findViewById(R.id.tvWebLink);
        TextView srLinkDevice = (TextView) about.findViewById(R.id.tvDeviceList);
        TextView srLinkUpdate = (TextView) about.findViewById(R.id.tvCheckAppUpdate);
        TextView mailMessage = (TextView) about.findViewById(R.id.tvMail);

        // hideBranding hides the privacy, terms, web and device links, and hides the update and
        // mail links only when their AppConfig URL or address is empty. INVISIBLE keeps each
        // link's space in the layout.
        if (AppConfig.hideBranding) {
            srlinkNote.setVisibility(View.INVISIBLE);
            srlinkTermsOfUse.setVisibility(View.INVISIBLE);
            srlinkWeb.setVisibility(View.INVISIBLE);
            srLinkDevice.setVisibility(View.INVISIBLE);
            if (AppConfig.updateDownloadUrl.length() == 0)  srLinkUpdate.setVisibility(View.INVISIBLE);
            if (AppConfig.supportEmail.length() == 0) mailMessage.setVisibility(View.INVISIBLE);
        }

        // The web link ends with the PC_VERSION caption and is then set GONE, as is the device
        // link further down, whatever hideBranding says.
        srlinkWeb.setText(getText(R.string.webLinkName));
        srlinkWeb.setText(getText(R.string.PC_VERSION));
        srlinkWeb.setVisibility(View.GONE);

        srLinkDevice.setText(getText(R.string.device_support_list));
        mailMessage.setText(getText(R.string.mail));

        Button ok = (Button) about.findViewById(R.id.btnOk);

        srLinkDevice.setVisibility(View.GONE);
        // The background, together with setOutsideTouchable and setFocusable, lets a tap outside
        // the popup or the back key close it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Width and height are set again from the default display's pixel size, replacing the
        // MATCH_PARENT values given to the constructor.
        popup.setWidth(getActivity().getWindowManager().getDefaultDisplay().getWidth());
        popup.setHeight(getActivity().getWindowManager().getDefaultDisplay().getHeight());
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.showAtLocation((View)listView.getParent(), Gravity.CENTER, 0, 0);


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        srlinkNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtil.showPrivacyPolicy(context, context.getString(R.string.RightOfPrivacy),
                        ((Home)getActivity()).alertOffset);
            }
        });

        srlinkTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupUtil.showTermsDialog(context, context.getString(R.string.open_alert_title),
                        ((Home)getActivity()).alertOffset, true);
            }
        });


        srlinkWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse( getString(R.string.PC_Link) );
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        srLinkDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse( getString(R.string.device_support_list_link) );
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        srLinkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Home)getActivity()).checkUpdate();
            }
        });

        mailMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = null;
                Intent intent = null;

                String appVerName;
                try {
                    appVerName = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    appVerName = "ver..";
                }

                // The mail body lists manufacturer, model, SDK string and release, adds the serial
                // only when DeviceUtils returns one, and ends with the app version; the subject is
                // the app name followed by the mail_sujject text.
                String serialNumber = DeviceUtils.getSerialNumber(context);
                String S1;
                S1 = "Manufacturer: " + Build.MANUFACTURER + "\n" +
                        "Product Model: " + Build.MODEL +"\n" +
                        "SDK: " + Build.VERSION.SDK +"\n" +
                        "Ver: " + Build.VERSION.RELEASE + "\n";
                if (serialNumber != null) S1 += "Serial: " + serialNumber;

                // ACTION_SENDTO with a mailto URI addressed to AppConfig.supportEmail opens a mail
                // composer with the body and subject extras filled in.
                uri = Uri.parse("mailto:" + AppConfig.supportEmail);
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_TEXT, "System: Android\n" + S1 + "\n" + getString(R.string.Version) +
                        appVerName + "\n");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.mail_sujject));
                startActivity(intent);
            }
        });

    }


    /**
     * Picking item 0 only disables the end sound and does not notify settingListener. Any other
     * item enables the sound, stores soundFiles[which - 1] and calls onSoundChanged, so
     * sounds_array must line up as a leading no-sound entry followed by one entry per file.
     */
    private void showSoundDialog() {
        String currentSound = AppPreferences.sounds;
        int selected = 0;
        // The starting item ignores whether the end sound is enabled, so a disabled sound whose
        // file name is still stored opens with that file checked; a name not in soundFiles leaves
        // item 0 checked.
        for (int i = 0; i < soundFiles.length; i++) {
            if (soundFiles[i].equals(currentSound)) {
                selected = i + 1;
                break;
            }
        }
        String[] array = context.getResources().getStringArray(R.array.sounds_array);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.selTimerSound));

        builder.setSingleChoiceItems(array, selected,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // No ending sound
                            AppPreferences.setEndSoundEnabled(false);
                        } else {
                            AppPreferences.setEndSoundEnabled(true);
                            AppPreferences.setSounds(soundFiles[which - 1]);
                            if (AppConfig.verboseLogging) Log.d(getTag(), "selsound:" + AppPreferences.sounds);
                            settingListener.onSoundChanged();
                        }
                    }
                });

        builder.setNegativeButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        acquireWakeLock();      // Set wake lock
                        InfoFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();
    }


    /**
     * Item 0 turns sleep mode on and item 1 turns it off; the dialog opens on the stored
     * AppPreferences.sleepMode and saves each tap immediately.
     */
    private void showSleepModeDialog() {
        boolean sleepModeOff = !AppPreferences.sleepMode;

        String[] array = context.getResources().getStringArray(R.array.SleepModeMode_array);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.SleepModeTitle));

        builder.setSingleChoiceItems(array, sleepModeOff ? 1 : 0,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1: {
                                AppPreferences.setSleepMode(false);
                                break;

                            }
                            case 0: {
                                AppPreferences.setSleepMode(true);
                                break;
                            }
                            default: {
                                return;
                            }
                        }   // switch
                        // The lock is re-acquired right after the change so that it uses the
                        // wake-lock level for the new sleepMode value; unknown items return before
                        // this.
                        acquireWakeLock();      // Set wake lock
                    }
                });

        builder.setNegativeButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        acquireWakeLock();      // Set wake lock
                        InfoFragment.this.dialog.dismiss();
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Sleep mode takes a PARTIAL_WAKE_LOCK, which lets the screen turn off; otherwise
     * SCREEN_DIM_WAKE_LOCK keeps it on but dimmed. The new lock replaces Home.wakeLock, and when
     * one already exists, the activity's wake-lock timeout is cancelled first. The cast means the
     * fragment must be attached to Home.
     */
    private void acquireWakeLock() {
        if(Home.wakeLock != null) {
            ((com.syvimex.home.Home) getActivity()).cancelWakeLockTimeout();
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Home.wakeLock = pm.newWakeLock(AppPreferences.sleepMode ? PowerManager.PARTIAL_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakeLock");
        Home.wakeLock.acquire();
    }


    /**
     * Shows the note above the list only when SettingsStore.showPowerSavingMsg is set and
     * AppContext returns a non-empty text. The method never hides the layout, so in other cases it
     * keeps whatever visibility it already has.
     */
    public void showAppNote() {
        appNoteLayout = (RelativeLayout) getView().findViewById(R.id.rl_app_note);

        if (SettingsStore.showPowerSavingMsg) {
            String appNote = AppContext.getPowerSaverNote(context);
            if (appNote.length() > 0) {
                TextView tvAppNote = (TextView) getView().findViewById(R.id.tvAppNote);
                tvAppNote.setText(appNote);
                appNoteLayout.bringToFront();
                appNoteLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup group, Bundle savedInstanceState) {
        // The inflater and the container's context are kept for the adapter, the dialogs and
        // onResume. group must be non-null here, since its context is read directly.
        inflater = layoutInflater;
        context = group.getContext();
        View view = inflater.inflate(R.layout.info_main_view, group, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dropping the adapter and listView releases the rows, and loadItems rebuilds both on
        // resume. Clearing omassMode means the next resume shows the plain or debug menu unless
        // the owner sets the flag again.
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        omassMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // context is null until onCreateView has run, and in that case loading is skipped.
        if (context == null) {
            if (AppConfig.verboseLogging) Log.v("_context null", "_context null (fragment_info_main)onResume");
            return;
        }

        loadItems();

        Log.d(getTag(), "webviw info : onResume");
    }
}
