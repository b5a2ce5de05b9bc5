/*
 * Shows a list of search-preview entries as a view added to a caller-supplied parent, and reports
 * taps back through SearchPreviewListener. show attaches the inflated root view and keeps the
 * caller's list by reference. On the first show it builds a fresh adapter; while already showing,
 * it hands the new list to updateItems, which refreshes the adapter on the main thread. Each row
 * binds two click handlers that look up the entry at click time and report whether the whole row
 * or the paste icon was tapped. hide detaches the view and calls onPreviewHidden, so setListener
 * must come before hide.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.OHA.utility.DebugLog;
import com.syvimex.home.AppConfig;

import java.util.ArrayList;

public class SearchPreviewView {

    String logTag = "_view_search_preview_list_";
    ArrayList<String> items = new ArrayList<String>();
    /**
     * Null until the first show builds it; updateItems only refreshes the list once it is set.
     */
    PreviewAdapter adapter = null;
    int itemCount;
    private ViewGroup parent;//parent view
    Context context;
    private View rootView;
    private LayoutInflater inflater;
    public interface SearchPreviewListener {
        void onPreviewHidden();
        void onWordSelected(String word, boolean bIsRowClick);
    }
    /**
     * Called without null checks: hide throws if it is unset, while the click handlers catch and
     * print that error.
     */
    SearchPreviewListener listener;

    public boolean showing = false;
    public Handler handler = null;
    /**
     * Rows at positions below this index never show the paste icon; it is reset on every show
     * call.
     */
    int previewStart = 0;

    /**
     * The root view is inflated with no parent so show can attach it later, and it must exist
     * before initialize looks up the ListView inside it. The handler targets the main looper so
     * updateItems can be called from any thread.
     */
    public SearchPreviewView(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //1.inflate and initialize view
        rootView = inflater.inflate(R.layout.view_search_previcew_list, null);
        handler = new Handler(Looper.getMainLooper());
        initialize();
    }

    /**
     * Fixes the row position at bind time but reads the entry only when tapped, so a list that has
     * since become shorter than the position throws, and the exception is printed instead of
     * reaching the caller.
     */
    class ItemClickListener implements View.OnClickListener {
        private int position;
        boolean isRowClick;

        ItemClickListener(int pos, boolean bIsRowClick) {
            position = pos;
            isRowClick = bIsRowClick;
        }

        @Override
        public void onClick(View v) {
            try {
                String title = items.get(position);
                listener.onWordSelected(title, isRowClick);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static class ItemViewHolder {
        TextView title = null;
        ImageView pasteIcon = null;
        RelativeLayout container = null;
    }

    private class PreviewAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public PreviewAdapter(Context ctx) {

            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position boxed, not the entry string.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemViewHolder holder;
            // A recycled row already carries its holder as its tag, so the subviews are looked up
            // only when a row is first inflated.
            if (v == null) {
                holder = new ItemViewHolder();
                if (AppConfig.verboseLogging) Log.i(logTag, String.format("getView...%d", position));
                v = inflater.inflate(R.layout.clom_search_list, null);
                holder.container = (RelativeLayout) v.findViewById(R.id.RlLayout);
                holder.title = (TextView) v.findViewById(R.id.tvItemName);
                holder.pasteIcon = (ImageView) v.findViewById(R.id.pic_paste);
                v.setTag(holder);
            } else {
                holder = (ItemViewHolder) v.getTag();
            }
            String title = items.get(position);
            DebugLog.logInfo("getView...:"+title+"position="+position);
            //search entry names follow the resource language
            String strBaidu=context.getString(R.string.baidu_search);
            String strGoogle=context.getString(R.string.google_search);

            holder.title.setText(title);

            //the paste icon is shown only for plain entries from previewStart on
            if(title.indexOf(strBaidu)<0 && title.indexOf(strGoogle)<0
                    && previewStart<=position)
            {
                // Example: with previewStart 2, a plain entry at position 3 gets the icon, the
                // same entry at position 1 does not, and no entry containing either search label
                // string gets it.
                holder.pasteIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                DebugLog.logInfo("getView...:strBaidu="+title.indexOf(strBaidu)+";strGoogle="+title.indexOf(strGoogle));
                // INVISIBLE rather than GONE keeps the icon's layout space.
                holder.pasteIcon.setVisibility(View.INVISIBLE);
            }

            // New listeners are set on every bind so a recycled row reports its current position;
            // the row passes true and the icon false.
            holder.container.setOnClickListener(new ItemClickListener(position, true));
            holder.pasteIcon.setOnClickListener(new ItemClickListener(position, false));

            return v;
        }

    }

    private void prepareLayout() {
    }

    private void findViews() {
        listView = (ListView) rootView.findViewById(R.id.SearchListView);//Get ListView reference

    }

    public boolean handleBack() {
        if (showing) {
            hide();//hide list view and its sub views
        }

        // Always returns true, whether or not the preview was showing.
        return true;
    }

    private ListView listView;

    public void show(ViewGroup ctx, ArrayList<String> entryList, int start) {
        parent = ctx;
        DebugLog.logInfo("view_search_preview_list.ShowView start mbIsShow=" + showing);
        // Adds the root view only when it has no parent, since adding a view that is already
        // attached throws.
        if (rootView.getParent() == null) {
            ctx.addView(rootView);//add listview in rootview
        }
        previewStart=start;

        // While already showing, only the data is swapped and the existing adapter is kept.
        if(showing)
        {
            DebugLog.logInfo("view_search_preview_list.ShowView cp0");
            updateItems(entryList);
        }
        else
        {
            showing = true;//preview showing
            // Clearing empties the previous list object, which the caller may still hold; the same
            // list passed in again is left intact.
            if (items != null && items != entryList) items.clear();
            items = null;
            // Held by reference, so changes the caller makes to this list appear on the next
            // refresh.
            items=entryList;

            setupList();

            showing = true;//preview showing
        }

        DebugLog.logInfo("ShowView done mbIsShow=" + showing);
    }

    public void updateItems(ArrayList<String> entryList) {
        items=null;
        items=entryList;

        // Before the first show there is no adapter, so only the reference is stored and setupList
        // binds it later.
        if (adapter != null) {
            // Posted to the main looper because the list view may only be changed on the UI
            // thread; items is read when the runnable runs, so the latest list wins.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    itemCount = items.size();
                    listView.setVisibility(View.VISIBLE);
                    listView.bringToFront();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void hide() {
        if (showing) {
            // Uses the parent from the last show; since it only acts while showing, calling hide
            // twice notifies the listener once.
            parent.removeView(rootView);
            showing = false;//dismiss preview
            listener.onPreviewHidden();
        }

    }

    public void initialize() {
        findViews();
        prepareLayout();
    }

    private void setupList() {
        items.size();
        listView.setVisibility(View.VISIBLE);
        listView.bringToFront();
        adapter = new PreviewAdapter(context);
        listView.setAdapter(adapter);
        // The list-level click listener does nothing; taps are handled by the listeners bound to
        // each row in getView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });
    }

    public void setListener(SearchPreviewListener listener1) {
        listener=listener1;
    }
}
