/*
 * A list screen for browsing folders and picking a file. It starts at the rootPath extra and lists
 * the current folder's entries, with two leading navigation rows below the root. Tapping a folder
 * opens it; tapping a file returns its name and full path to the caller with result code 1. The
 * root switch image cycles the root among the storage volumes that StorageManager's getVolumePaths
 * reports through reflection. When that call fails, it toggles between primary external storage
 * and a second volume instead. Back steps to the parent folder until the root is reached, then
 * closes the screen. names and paths are rebuilt together on each listing, so a list position
 * indexes both.
 */
package com.syvimex.home;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oha.happydoit.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class file_browser_view extends ListActivity{
	private String[] volumePaths;
	private TextView pathView;
	private ImageView rootSwitchView;
	private List<String> names = null;
	private List<String> paths = null;
	private String rootDir = "/";
	private int rootIndex = 0;
	
	/*      0:原始目录
	 * --->  1:SD卡 
	 * |-----2:其他
	 * */
	
	 @Override 
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState); 
		 Context context = getApplicationContext();
		 setContentView(R.layout.file_browser_view); 
		 Intent intent = getIntent(); 
		 Bundle bundle=new Bundle();
		 bundle = intent.getExtras();
		 // rootPath keeps the path as given, while rootDir gets a trailing slash for listing and
		 // root comparison.
		 rootPath = rootDir = bundle.getString("rootPath"); 
		 rootDir+="/";
		 int fileType = bundle.getInt("case");
		 pathView = (TextView) findViewById(R.id.mPath);
		 listDirectory(rootDir);
		 rootSwitchView = (ImageView)findViewById(R.id.ivRootSwitch);
		 rootSwitchView.setOnTouchListener(new View.OnTouchListener() {
			 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                boolean newAPI=false;
				try {
					volumePaths = getVolumePaths();
					newAPI = true;
				} catch (Exception e) {
					e.printStackTrace();
					newAPI = false;
				}
				if(newAPI){
					// Cycles the root index as 0→1, then 1→0 when there are exactly two volumes
					// and 1→2 otherwise, then 2→0. With three volumes the order is 0,1,2,0.
					switch (rootIndex) {
					case 0:
						rootIndex = 1;
						break;
					case 1:
						if(volumePaths.length == 2){
							rootIndex = 0;
						}
						else{
							rootIndex = 2;
						}
						break;
					case 2:
						rootIndex = 0;
						break;
					default:
						break;
					}
					// fewer volumes than the chosen index: wrap back to the first one
					if (rootIndex >= volumePaths.length) {
						rootIndex = 0;
					}
					rootPath = volumePaths[rootIndex];
				}else{
					// Fallback toggle: from primary storage it moves to the second volume if one
					// is found, otherwise it returns without changing anything. From any other
					// root it goes back to primary storage.
					if (Environment.getExternalStorageDirectory().toString().equals(rootPath)) {
						String sdSecondPath = getSecondaryStoragePath2();
						if (sdSecondPath == null) {
							return false;
						}
						rootPath = sdSecondPath;//sd
						Log.d("tag", "path : sd: "+rootPath);
					}else {
						rootPath = Environment.getExternalStorageDirectory().toString();
					}
				}
				Log.d("tag", "path : "+rootPath);
				rootDir = rootPath + "/";
				listDirectory(rootDir); 
				 
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
	 } 
	 //---更新文件列表---
	 private void listDirectory(String path){ 
		 // currentPath records the folder on screen so onBackPressed can tell whether it is at the
		 // root.
		 currentPath = path;
		 pathView.setText(path); 
		 names = new ArrayList<String>(); 
		 paths = new ArrayList<String>(); 
		 File file = new File(path); 
		 // listFiles gives null for a path that is not a readable directory. In that case only the
		 // navigation rows, if any, are listed.
		 File[] files = file.listFiles(); 
		 // Below the root, entries 0 and 1 are "b1" (back to the root) and "b2" (the parent).
		 // File equality ignores the trailing slash, so the root reached through "b2" drops them too.
		 if(!new File(path).equals(new File(rootDir))){ 
			 names.add("b1"); 
			 paths.add(rootDir); 
			 names.add("b2"); 
			 paths.add(file.getParent()); 
		 } 
		 if(files != null){ 
			 for(int i=0;i<files.length;i++){ 
				 File tFile = files[i]; 
				 names.add(tFile.getName()); 
				 paths.add(tFile.getPath()); 
			 } 
		 } 
		 //files adapter
		 FileBrowserAdapter adapter = new FileBrowserAdapter(this, names, paths); 
		 //List listView 
		 setListAdapter(adapter);
	 }


    private String[] getVolumePaths() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        StorageManager mStorageManager = (StorageManager) this.getSystemService(Context.STORAGE_SERVICE);
        // getVolumePaths is looked up by reflection; any lookup or call failure is thrown to the
        // caller, which then uses the fallback toggle.
        Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
        return (String[]) getVolumePathsMethod.invoke(mStorageManager);
    }
	 public String getSecondaryStoragePath2() {
        try {
            StorageManager mStorageManager = (StorageManager) this.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
            volumePaths = (String[]) getVolumePathsMethod.invoke(mStorageManager);
            // Index 1 is the second volume. With fewer volumes the out-of-range access is caught
            // and null is returned.
            return volumePaths[1];
        } catch (Exception e) {
            Log.e("TENS", "getSecondaryStoragePath() failed", e);
        }
	    return null;
	 }
	//---check rootPath
	String rootPath;
	String currentPath = "";
	@Override
	public void onBackPressed() {
		if (AppConfig.verboseLogging) {
			Log.d("tag", "path : current "+currentPath+" root:"+rootPath);
		}
	    // Below the root, entry 1 is the parent row "b2". Example: in /sdcard/a/b/ with root
	    // /sdcard/, back lists /sdcard/a.
	    if (!new File(currentPath).equals(new File(rootDir))) {
	    	currentPath = paths.get(1);
	    	if (AppConfig.verboseLogging) {
					Log.d("tag", "path : set after current "+currentPath+" root:"+rootPath);
			}
	    	listDirectory(currentPath);
	        return;
	    }
	    super.onBackPressed();
	}
	 //----Click- List, go into folder or open file: pass the file path and file name
	 @Override
	 protected void onListItemClick(ListView l, View v, int position, long id) 
	 	{
		 // The position indexes paths directly, so below the root positions 0 and 1 jump to the
		 // root and the parent.
		 currentPath = paths.get(position); 
		 
		 if( AppConfig.verboseLogging ) {
			 Log.d("tag","onListItemClick:"+currentPath);
		 }
		 File file = new File(currentPath);
		 // Folders are listed in place, and a failure to list is reported with a toast.
		 if(file.isDirectory()){
			 try {
				 listDirectory(currentPath);
			 } catch (Exception e) {
				 Toast.makeText(this, getResources().getString(R.string.err_folder), Toast.LENGTH_LONG).show();
			 } 
		 } 
		 else{ 
			 try {
				 String fileName = file.getName();
				 // The launching intent is reused. It carries the file name and the file's full
				 // path under "rootPath" back to the caller before finishing.
				 Intent intent = getIntent();
				 Bundle bundle = new Bundle();
				 intent.getExtras();
				 bundle.putString("FileName",fileName); 
				 bundle.putString("rootPath",currentPath); 
				 intent.putExtras(bundle); 
				 setResult(1, intent);
				 finish(); 
			 } catch (Exception e) { 
				 Toast.makeText(this, getResources().getString(R.string.err_file), Toast.LENGTH_LONG).show();
			 } 
		 } 
	 }

}
