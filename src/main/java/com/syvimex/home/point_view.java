/*
 * Activity that only sets the point_view layout as its content and adds no behavior of its own.
 */
package com.syvimex.home;

import android.app.Activity;
import android.os.Bundle;

import com.oha.happydoit.R;

public class point_view extends Activity {
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.point_view);
	 }
}
