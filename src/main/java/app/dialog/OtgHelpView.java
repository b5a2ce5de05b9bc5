/*
 * Shows a four-page help overlay for USB OTG: the constructor inflates the layout and calls setup,
 * which builds the pages, wires their buttons and attaches the pager adapter, then records the
 * device's manufacturer and model. show attaches the overlay to a parent and starts
 * queryDeviceSupport, which asks a server about this model on a worker thread and posts the
 * verdict back to the first page's views. The pager's page-change callback keeps currentPage in
 * step, and the back, cancel and next-step handlers read it or nextPage to move between pages. The
 * check-USB, cancel and close buttons call the listener directly, so setListener must be called
 * before they are tapped.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class OtgHelpView {
    Context context;
    private ViewGroup parentLayout;

    String manufacturer;
    String model;
    String helpText;
    private View                        helpView;
    private ViewPager                   pager;
    ImageView[]                         dots;
    private ArrayList<View>             helpPages;
    private ViewGroup                   dotsContainer;
    private ImageView                   tempDot;
    /**
     * Guards show and hide so the overlay is added to or removed from its parent at most once per
     * show/hide pair; onBackPressed also reads it.
     */
    public boolean                      shown = false;
    private LayoutInflater              layoutInflater;
    LayoutInflater                      inflater;
    TextView                            titleView;
    ImageView                           cancelButton;
    ImageView                           closeButton;
    String                              title = "";
    /**
     * Page index that the next-step link on page one jumps to; the query result sets it to 2 when
     * the server reports support and to 1 otherwise.
     */
    byte                                nextPage = 1;
    /**
     * Mirrors the pager position: onPageSelected sets it, and back and cancel decrement it; a byte
     * is enough for the four pages.
     */
    byte                                currentPage = 0;
    boolean                             useBaiduSearch = false;
    /**
     * currentLine, deviceCheckResult and fullResponse are written by the query thread;
     * deviceCheckResult is later parsed inside a runnable posted to the UI thread.
     */
    String                              currentLine = null;
    String                              deviceCheckResult = null;
    /**
     * Holds all reply lines joined with no separator between them.
     */
    String                              fullResponse = null;
    TextView                            resultView;
    TextView                            nextStepView;
    ProgressBar progressBar;

    Button refreshButton;
    TextView deviceInfoView;
    Button webSearchButton;
    Button checkUsbButton;
    TextView mailView;
    TextView faqLinkView;
    ScrollView faqScrollView;



    /**
     * Not null-checked before use, so it must be set before the check-USB, cancel or close buttons
     * are tapped.
     */
    OtgHelpView.OtgHelpListener listener;

    public OtgHelpView(Context context) {
        this.context = context;

        // inflate layout and init subviews
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so show can later add it to whichever ViewGroup it is given.
        helpView = layoutInflater.inflate(R.layout.view_otg_help, null);

        // setup casts the context to Home while building the pages, so the constructor only works
        // with that activity.
        setup();

        this.manufacturer = Build.MANUFACTURER;
        this.model        = Build.MODEL;
        String product    = Build.BRAND;
        String bootloader = Build.BOOTLOADER;

        // Built once here and placed on page two each time show runs.
        this.helpText = this.context.getString(R.string.otg_help_step2_1)
                + "\n\n"
                + "Manufacturer: " + manufacturer + "\n"
                + "Product Model: " + model + "\n"
                + "Ver: " + android.os.Build.VERSION.RELEASE;

        // Locale.equals needs both language and country to match, so only zh_CN selects the
        // alternate search URL; the AppPreferences.inChina flag selects it regardless of locale.
        Locale current = context.getResources().getConfiguration().locale;
        if (current.equals(Locale.CHINA) || AppPreferences.inChina)
            useBaiduSearch = true;

    }

    private void setupClickListeners() {
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner and placeholder text and hides the next-step link; the
                // runnable posted by the query re-enables the refresh button afterwards.
                progressBar.setVisibility(View.VISIBLE);
                resultView.setText("...");
                nextStepView.setVisibility(View.INVISIBLE);
                Activity activity = (Home)context;
                resultView.setTextColor(activity.getResources().getColor(R.color.gray4));

                try {
                    queryDeviceSupport();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshButton.setEnabled(false);
            }
        });

        nextStepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to whichever page the last query result chose: page index 2 on support, 1
                // otherwise.
                pager.setCurrentItem(nextPage);
            }
        });



        webSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search terms are formatted with a leading space and are not URL-encoded,
                // e.g. manufacturer "Acme" and model "X1" append " Acme X1 OTG" to the base URL.
                String query = "";
                if (useBaiduSearch) {
                    query = "http://www.baidu.com/s?wd=" + String.format(
                            " %s %s %s", manufacturer, model, "OTG"
                    );
                }
                else {
                    query = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=" + String.format(
                            " %s %s %s", manufacturer, model, "OTG"
                    );
                }

                Uri uri = Uri.parse( query );
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Hands the search URL to whichever app handles ACTION_VIEW for it.
                context.startActivity(intent);
            }
        });

        checkUsbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCheckUsbHost();
            }
        });


        // Index 3 is the fourth inflated layout, the one holding the mail link and FAQ views.
        mailView = ((TextView)helpPages.get(3).findViewById(R.id.tvMail));
        faqLinkView = ((TextView)helpPages.get(3).findViewById(R.id.tvUsbOtgFaqLink));
        faqScrollView = ((ScrollView)helpPages.get(3).findViewById(R.id.scrollView_otg_faq));

        mailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the package lookup fails, pInfo stays null and the mail body falls back to
                // the literal "ver..".
                PackageInfo pInfo = null;
                try {
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String version = "ver..";
                if (pInfo != null)
                    version = pInfo.versionName;

                Activity activity = (Home)context;
                String deviceInfo = "Manufacturer: " + android.os.Build.MANUFACTURER + "\n"
                        + "Product Model: " + android.os.Build.MODEL + "\n"
                        + "SDK: " + android.os.Build.VERSION.SDK + "\n"
                        + "Ver: " + android.os.Build.VERSION.RELEASE;

                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; subject and
                // body are prefilled from string resources and the build fields.
                Uri uri = Uri.parse("mailto:" + AppConfig.supportEmail);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

                String mailBody = "System: Android" + "\n" + deviceInfo + "\n" + activity.getString(R.string.Version) + version + "\n";
                intent.putExtra(Intent.EXTRA_TEXT, mailBody);
                intent.putExtra(Intent.EXTRA_SUBJECT,activity.getString(R.string.app_name) + " " + activity.getString(R.string.mail_sujject));

                activity.startActivity(intent);
            }
        });


        faqLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE rather than GONE, so the FAQ keeps its space in the layout while
                // hidden.
                if (faqScrollView.getVisibility() == View.VISIBLE)
                    faqScrollView.setVisibility(View.INVISIBLE);
                else
                    faqScrollView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initViews() {
        titleView = (TextView) helpView.findViewById(R.id.tvTitle);
        cancelButton = (ImageView) helpView.findViewById(R.id.action_cancel);
        closeButton = (ImageView) helpView.findViewById(R.id.action_close);
        pager = (ViewPager)(helpView.findViewById(R.id.myviewpager));
        dotsContainer = (ViewGroup)helpView.findViewById(R.id.mybottomviewgroup);

        // The order of these adds fixes the page indexes used everywhere else: 0 query result and
        // refresh, 1 device info and web search, 2 USB host check, 3 mail and FAQ.
        helpPages = new ArrayList<>();

        Activity activity = (Home)context;
        inflater = activity.getLayoutInflater();

        helpPages.add(inflater.inflate(R.layout.view_otg_help_1, null));
        helpPages.add(inflater.inflate(R.layout.view_otg_help_2, null));
        helpPages.add(inflater.inflate(R.layout.view_otg_help_3, null));
        helpPages.add(inflater.inflate(R.layout.view_otg_help_4, null));

        progressBar = (ProgressBar) helpPages.get(0).findViewById(R.id.progressBar_onlineRead);
        resultView = ((TextView)helpPages.get(0).findViewById(R.id.tvResult));
        nextStepView = ((TextView)helpPages.get(0).findViewById(R.id.tvSupportOtgNext));

        refreshButton = ((Button) helpPages.get(0).findViewById(R.id.btnRefresh));

        deviceInfoView = ((TextView)helpPages.get(1).findViewById(R.id.tvDeviceInfo));

        webSearchButton = ((Button) helpPages.get(1).findViewById(R.id.btnWebSearch));

        checkUsbButton = ((Button) helpPages.get(2).findViewById(R.id.btnChkUsbHost));

        mailView = ((TextView)helpPages.get(3).findViewById(R.id.tvMail));
        // Uses INVISIBLE, so the link still takes up its space on page four.
        if (AppConfig.hideMailLink)
            mailView.setVisibility(View.INVISIBLE);

        faqLinkView = ((TextView)helpPages.get(3).findViewById(R.id.tvUsbOtgFaqLink));
        faqScrollView = ((ScrollView)helpPages.get(3).findViewById(R.id.scrollView_otg_faq));

        nextStepView.setVisibility(View.INVISIBLE);
        resultView.setTextColor(activity.getResources().getColor(R.color.gray4));

        // One indicator dot per page; only dot 0 starts with the active drawable because the pager
        // opens on page 0.
        dots = new ImageView[helpPages.size()];

        for(int i = 0; i < dots.length; i++){
            tempDot  = new ImageView(context);
            // Sizes, padding and margins are raw pixel values, so the dots look smaller on denser
            // screens; the margin params are wrapped into RelativeLayout params before being set.
            tempDot.setLayoutParams(new ViewGroup.LayoutParams(30,30));
            tempDot.setPadding(20,0,20,0);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(tempDot.getLayoutParams());
            layoutParams.setMargins(20, 0, 30, 0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
            tempDot.setLayoutParams(params);

            tempDot.setBackgroundResource(i == 0? R.drawable.circle_activity : R.drawable.circle_non_activity);
            dots[i] = tempDot;
            dotsContainer.addView(dots[i]);
        }
    }

    /**
     * Returns false after stepping back one page, and true after hiding from page 0 or when the
     * overlay was not shown; unlike the cancel button, hiding here does not call
     * listener.onClosed.
     */
    public boolean onBackPressed() {
        if (this.shown) {
            if (currentPage != 0) {
                currentPage--;
                pager.setCurrentItem(currentPage);
            } else {
                this.hide();
                return true;
            }
        } else
            return true;

        return false;
    }

    /**
     * Each call starts a new thread for the network request; every view change goes through
     * progressBar.post so it runs on the UI thread.
     */
    public void queryDeviceSupport() {
        new Thread(new Runnable() {
            public void run() {
                InputStreamReader in = null;
                BufferedReader buffreader = null;
                try {
                    currentLine = null;
                    // Manufacturer and model are UTF-8 URL-encoded; the resulting string is then
                    // passed through OhaOptions.serverUrl before the connection opens.
                    String strChkURL = "http://203.0.113.10/oMass/AndroidDeviceOKList.php?Manufacturer=" + URLEncoder.encode(manufacturer, "UTF-8") + "&ModelName=" + URLEncoder.encode(model, "UTF-8") + "&GetCount=1";
                    if (AppConfig.verboseLogging) Log.d("encodedURL", "strChkURL" + strChkURL);
                    URL urlChk = new URL(OhaOptions.serverUrl(strChkURL));
                    URLConnection conn = urlChk.openConnection();
                    // Connect and read each time out after 10 seconds; a timeout throws into the
                    // catch below, which shows the network-failure message.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();

                    in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    buffreader = new BufferedReader(in);
                    // Counts only the lines after the first, so lineCount stays 0 for a reply of
                    // one line or an empty body.
                    int lineCount = 0;
                    deviceCheckResult = buffreader.readLine();

                    fullResponse = deviceCheckResult;
                    currentLine = buffreader.readLine();
                    if (AppConfig.verboseLogging)
                        Log.d("encodedURL", "strChkURL result:_FirstLine" + deviceCheckResult + ";_line" + currentLine);
                    while (currentLine != null) {
                        lineCount++;;
                        fullResponse += currentLine;
                        currentLine = buffreader.readLine();
                    }

                    // a single-line reply holds the count; any further lines are treated as failure
                    if (lineCount == 0){
                        // Waits one second on the worker thread before posting the result, so the
                        // UI thread is not blocked.
                        Thread.sleep(1000);
                        if (progressBar != null) {
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    int count = 0;
                                    Activity activity = (Home)context;
                                    resultView.setTextColor(activity.getResources().getColor(R.color.green2));
                                    resultView.setText(activity.getText(R.string.otg_ok_msg));
                                    // Success state is set first and overwritten below if parsing
                                    // fails or the count is zero. Trace: reply "12" gives green
                                    // text " 12" and nextPage 2; reply "0" gives red text and
                                    // nextPage 1; reply "abc" or an empty body (deviceCheckResult
                                    // null) makes parseInt throw, the catch shows the same red
                                    // result, and count stays 0, so the zero branch repeats it.
                                    nextPage = 2;
                                    nextStepView.setVisibility(View.VISIBLE);
                                    nextStepView.setText(activity.getText(R.string.otg_help_step1_1));
                                    try {
                                        count = Integer.parseInt(deviceCheckResult);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        resultView.setTextColor(activity.getResources().getColor(R.color.red));
                                        resultView.setText(activity.getText(R.string.no_msg));
                                        nextPage = 1;
                                        nextStepView.setVisibility(View.VISIBLE);
                                        nextStepView.setText(activity.getText(R.string.otg_help_step1_2));
                                        refreshButton.setEnabled(true);
                                    }

                                    if (count == 0) {
                                        resultView.setTextColor(activity.getResources().getColor(R.color.red));
                                        resultView.setText(activity.getText(R.string.no_msg));
                                        nextPage = 1;
                                        nextStepView.setVisibility(View.VISIBLE);
                                        nextStepView.setText(activity.getText(R.string.otg_help_step1_2));
                                    }
                                    else
                                    resultView.setText(String.format(" %d", count));

                                    refreshButton.setEnabled(true);
                                }
                            });
                        }
                    }
                    else{
                        // A reply of two or more lines is shown as unsupported and the next-step
                        // link points to page index 1.
                        if (progressBar != null) {
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Activity activity = (Home)context;
                                    resultView.setTextColor(activity.getResources().getColor(R.color.red));
                                    resultView.setText(activity.getText(R.string.no_msg));
                                    nextStepView.setVisibility(View.VISIBLE);
                                    nextStepView.setText(activity.getText(R.string.otg_help_step1_2));
                                    refreshButton.setEnabled(true);
                                    nextPage = 1;
                                }
                            });
                        }
                    }

                    // On the normal path the streams are closed here; the finally block covers the
                    // paths where an exception skipped these lines.
                    in.close();
                    buffreader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressBar != null) {
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                                Activity activity = (Home)context;
                                resultView.setTextColor(activity.getResources().getColor(R.color.red));
                                resultView.setText(activity.getText(R.string.NetworkFailMsg));
                                refreshButton.setEnabled(true);
                                nextPage = 1;
                            }
                        });
                    }
                } finally {
                    try {
                        if (buffreader != null) buffreader.close();
                        else if (in != null) in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * parentLayout is stored before the shown check, so a repeat call while shown updates the
     * stored parent but adds nothing.
     */
    public void show(ViewGroup parent, String title){
        parentLayout = parent;

        if (shown)
            return;

        parent.setVisibility(View.VISIBLE);
        shown = true;
        parent.addView(helpView);

        this.title = title;

        setupHeaderButtons();

        // Stays disabled until the query thread posts its result, which re-enables it on every
        // outcome.
        refreshButton.setEnabled(false);
        try {
            queryDeviceSupport();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Device info is set on each show; the text itself was fixed in the constructor.
        deviceInfoView.setText(this.helpText);

        // Raises both the overlay within the parent and the parent within its own container.
        helpView.bringToFront();
        parentLayout.bringToFront();
    }

    /**
     * Removes the overlay from the last stored parent; it leaves the parent's visibility and the
     * current page unchanged and does not notify the listener.
     */
    public void hide() {
        if (!shown) return;
        parentLayout.removeView(helpView);
        shown = false;
    }

    /**
     * initViews must run first: setupClickListeners reads helpPages and the fields it fills, and
     * the adapter serves helpPages.
     */
    public void setup() {
        initViews();
        setupClickListeners();

        // attach pager adapter
        HelpPagerAdapter pagerAdapter = new HelpPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pageIndex) {
                // Exactly one dot, the one matching the selected page, gets the active drawable.
                for(int i = 0; i < dots.length; i++){
                    dots[i].setBackgroundResource(i == pageIndex? R.drawable.circle_activity : R.drawable.circle_non_activity);
                }
                helpPages.get(pageIndex).bringToFront();
                // The narrowing cast is safe only while there are fewer than 128 pages.
                currentPage = (byte)pageIndex;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setListener(OtgHelpView.OtgHelpListener l) {
        listener = l;
    }

    /**
     * Runs on every show and replaces the previous click listeners, so the title can change
     * between shows.
     */
    public void setupHeaderButtons() {
        titleView.setText(this.title);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel steps back one page, and only on page 0 hides the overlay and reports
                // onClosed.
                if (currentPage != 0) {
                    currentPage--;
                    pager.setCurrentItem(currentPage);
                } else {
                    hide();
                    listener.onClosed();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to page 0 before hiding so the next show starts on the first page.
                currentPage = 0;
                pager.setCurrentItem(currentPage);
                hide();
                listener.onClosed();
            }
        });
    }

    /**
     * Serves the four prebuilt page views through the older PagerAdapter overloads that take a
     * View container.
     */
    class HelpPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return OtgHelpView.this.helpPages.size();
        }


        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(OtgHelpView.this.helpPages.get(position));
            return helpPages.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(OtgHelpView.this.helpPages.get(position));
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returns null, so the pager saves no adapter state, and restoreState above ignores
         * whatever it receives.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        /**
         * The base class returns POSITION_UNCHANGED, which holds here because the page list never
         * changes after initViews.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void finishUpdate(View container) { }
    }

    /**
     * onClosed follows the cancel and close buttons hiding the overlay; onCheckUsbHost is fired by
     * the page-three button.
     */
    public interface OtgHelpListener {
        void onClosed();
        void onCheckUsbHost();
    }
}
