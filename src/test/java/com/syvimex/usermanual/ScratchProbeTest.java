package com.syvimex.usermanual;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.oha.happydoit.R;
import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchProbeTest {
	@Test
	public void probe() throws Exception {
		LocalWebServer server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		fra_user_manual_main f = home.userManualFragment;
		WebView wv = (WebView) f.getView().findViewById(R.id.webView_ctrl);
		System.out.println("PROBE url=" + wv.getUrl() + " client=" + shadowOf(wv).getWebViewClient() + " js=" + shadowOf(wv).getJavascriptInterface("OhaJsInterface"));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "oha://home_DetailMap");
		for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
		ViewGroup overlay = (ViewGroup) f.getView().findViewById(R.id.rRelativeLayout_us);
		System.out.println("PROBE overlay vis=" + overlay.getVisibility() + " children=" + overlay.getChildCount() + " showing=" + f.dictPanel.isShowing);
		ExpandableListView el = (ExpandableListView) overlay.findViewById(R.id.expandableListView);
		System.out.println("PROBE groups=" + el.getExpandableListAdapter().getGroupCount());
		System.out.println("PROBE actionbar title=" + ((android.widget.TextView) home.findViewById(R.id.tvTitle)).getText());
		server.stop();
	}
}
