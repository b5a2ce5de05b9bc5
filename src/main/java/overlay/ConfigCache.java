package overlay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Help layer shown over the manual page when AppConfig.showLoadingOverlay is set: a dimmed layer
 * over the whole container that goes away on the first tap.
 */
public class ConfigCache {

	private Context context;

	public ConfigCache(Context context) {
		this.context = context;
	}

	public void show(final ViewGroup parent) {
		final View layer = new View(context);
		layer.setBackgroundColor(0x99000000);
		layer.setClickable(true);
		layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.removeView(layer);
			}
		});
		parent.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
