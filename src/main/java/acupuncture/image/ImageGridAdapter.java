/*
 * Shows one grid cell for each entry of PositionNames.positionNames. Each cell is inflated at a
 * fixed height, its title is hidden, and an ImageLoader fills its image asynchronously at the
 * given width and height. A click reports the cell's position to an OnPositionClickListener. That
 * position is kept in the ViewHolder stored as the view's tag and is rewritten on every bind, so a
 * recycled view always reports the cell it currently shows.
 */
package acupuncture.image;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;

import java.util.ArrayList;

class ImageGridAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> pages;
	private ImageLoader imageLoader;
	private int itemWidth = -1;
	private int itemHeight = 100;
	/**
	 * The default is a no-op listener, so a click that comes before setOnPositionClickListener is
	 * called does nothing.
	 */
	private OnPositionClickListener listener = new OnPositionClickListener() {

		@Override
		public void onPositionClick(int position) {

		}
	};

	public ImageGridAdapter(Context context, ArrayList<String> pages, int itemWidth, int itemHeight) {
		this.pages = pages;
		this.itemHeight = itemHeight;
		this.itemWidth = itemWidth;
		inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);
	}
	
	public String getItem(int position) {
		if (AppConfig.verboseLogging)
			Log.i("TENS", "getItem, _index=" + position);
        return pages.get(position);
	}

	public void setOnPositionClickListener(OnPositionClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// The count comes from the shared name table, not from pages, so the grid's size does not
		// depend on the list passed in.
		return PositionNames.positionNames.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView image;
		TextView title;
		int position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			/* 生成itemView实例 */
			convertView = inflater.inflate(R.layout.acupuncture_img_item, null);
			holder = new ViewHolder();
			ViewGroup rootViewGroup = (ViewGroup) convertView.findViewById(R.id.rootViewGroup);
			holder.image = (ImageView) convertView.findViewById(R.id.ivPageBackward);
			holder.title = (TextView) convertView.findViewById(R.id.FreqShowTitle);
			// Every cell fills its column's width and has the fixed height itemHeight.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					itemHeight ));
		} else {
			/* 从缓存中获得itemView实例 */
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.title.setVisibility(View.GONE);
		imageLoader.displayImage(position, holder.image, itemWidth, itemHeight);
		holder.position = position;
		// The tag is set on every bind, so the else branch above can read the holder back when a
		// view is reused.
		convertView.setTag(holder);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read from the tag when the click happens, so it matches the
				// view's latest bind rather than its first one.
				listener.onPositionClick(((ViewHolder) v.getTag()).position);
			}
		});

		return convertView;
	}
}
