/*
 * Fills a file-browser list from two parallel lists: items decides each row's kind and paths
 * supplies its file, while getCount reads only items. The markers "b1" and "b2" in items give
 * "Back to /" and "Back to .." rows. Any other entry shows its path's file name with a folder or
 * document icon. The four icons are decoded once in the constructor and shared by every row.
 */
package com.syvimex.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oha.happydoit.R;

import java.io.File;
import java.util.List;

@SuppressLint("Instantiatable")
public class FileBrowserAdapter extends BaseAdapter {
    // Store the List of items vs their link to forlder or file
    private List<String> items, paths;

    // ViewHolder to optimise the loading time
    private class ViewHolder {
        TextView title;
        ImageView icon;
    }

    private LayoutInflater inflater;

    private Bitmap rootBitmap, parentBitmap, folderBitmap, fileBitmap;

    public FileBrowserAdapter(Context context, List<String> items, List<String> paths) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.paths = paths;

        rootBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.back01);
        parentBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.back02);
        folderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.folder);
        fileBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.doc);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Rows are recycled: a new row is inflated and its two views are cached in a ViewHolder tag,
     * while a reused convertView just returns that tag, so findViewById runs once per row view.
     */
    public View getView(int i, View convertView, ViewGroup vg) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_file_browser, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Built for every row, the back rows included, so paths needs an entry at each marker
        // position as well.
        File f = new File(paths.get(i).toString());

        if (items.get(i).toString().equals("b1")) {
            holder.title.setText("Back to /");
            holder.icon.setImageBitmap(rootBitmap);
        } else if (items.get(i).toString().equals("b2")) {
            holder.title.setText("Back to ..");
            holder.icon.setImageBitmap(parentBitmap);
        } else {
            holder.title.setText(f.getName());
            // File.isDirectory is false for a path that doesn't exist, so such entries get the
            // document icon.
            if(f.isDirectory())
                holder.icon.setImageBitmap(folderBitmap);
            else
                holder.icon.setImageBitmap(fileBitmap);
        }

        return convertView;
    }

}
