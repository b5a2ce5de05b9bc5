/*
 * Shows a detail screen for one acupoint, one reflex region or a list of points: rows of names
 * above a text pane, and a body picture with animated focus markers driven by a ZoomPanController.
 * show4 is the entry point: it opens the two data stores, sets up a custom action bar, fills the
 * list and text from database cursors, loads the picture from assets and gives the picture three
 * fifths and the list two fifths of the screen below the action bar. The integer category picks
 * the queries, asset folder, path part and coordinate pair, and the list click, favorites and
 * picture loader read it again later. The segmented group sets pressMode, which rewrites
 * picturePath before each reload. release undoes show4 by detaching the root view, closing both
 * stores and notifying the CloseListener.
 */
package com.syvimex.usermanual;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.oha.happydoit.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.IOException;
import java.io.InputStream;

/**
 * Only the RadioGroup callback does work; the CompoundButton callback is empty.
 */
public class PointView implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Text for the discussion pane, one entry per list row, indexed by row position and sized to
	 * positionNames in showPoints.
	 */
	String[] strPoint = null;

	private TextView nameView;

	private TextView discussView;
	ListView listView;
	PointAdapter pointAdapter;
	RelativeLayout contentLayout;

	private ImageView imageView;

	private ImageButton zoomInButton;
	
	private ImageButton zoomOutButton;

	private SegmentedRadioGroup segmentGroup;


	private ActionBar actionBar;

	ImageView favoriteIcon;
	ImageView cancelIcon;

	TextView titleView;
	/**
	 * Five focus marker buttons; initViews gives each the flash_point background and starts its
	 * animation, and adjustLayoutDelayed looks them up again before handing them to the
	 * controller.
	 */
	private Button[] mButtons = new Button[5];
	public String name = "";
	//电子书穴位数组
	public String[] positionNames = null;
	/**
	 * Marker position in picture pixels. Category 8 gets one row per colon-separated pair; every
	 * other path keeps a single row, which updateCoordinates overwrites in place, so showPoints
	 * must have run first.
	 */
	float[][] coordinates = null;

	/**
	 * Holds the AnimationDrawable backgrounds started in initViews.
	 */
	AnimationDrawable[] m_aniDrAnimation = new AnimationDrawable[5];
	/**
	 * Picture index passed to loadImage from show4 and adjustLayoutDelayed; it starts at 0 and
	 * this class never changes it.
	 */
	int currentIndex = 0;
	/**
	 * Selects the data source: 8 reads reflex regions, 9 reads one acupoint by name, 1 and 3 to 7
	 * use the second path part and coordinate pair, and 2 uses the first ones.
	 */
	public int category = 0;

	/**
	 * Opened in show4 only when null and closed and nulled in release, so a later show4 opens a
	 * fresh one.
	 */
	private UserManualDao dbHelper = null;
	private SavedItemStore favoritesHelper = null;

	private Bitmap pointBitmap;
	/**
	 * File name relative to the asset folder chosen by category; loadImage lowercases it and
	 * rewrites it for pressMode in the field itself, so each reload starts from the last rewritten
	 * name.
	 */
	String picturePath = "";
	private View rootView;
	private LayoutInflater inflater;
	Context context;
	private DisplayMetrics dm;
	public ViewGroup container;
	/**
	 * True from show4 until release; guards release so rootView is removed and onClose fires once
	 * per show4.
	 */
	public boolean attached = false;

	/**
	 * When false, setupActionBar hides the favorite icon instead of calling updateFavoriteIcon.
	 */
	boolean favoritesShown = true;
	/**
	 * Created in show4 once the first bitmap and coordinates exist; adjustLayoutDelayed does
	 * nothing while it is null.
	 */
	ZoomPanController pointDrawer = null;

	

	/**
	 * Inflates the layout with no parent, so nothing is visible until show4 adds rootView to a
	 * container; then binds the views and starts the marker animations.
	 */
	protected PointView(Context context) {
		super();
		
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.user_manual_points, null);
		dm = context.getResources().getDisplayMetrics();
		initViews();
	}

	/**
	 * Fills strPoint, the header texts, picturePath and coordinates from the database for the
	 * current category, then installs a new adapter and the row click handler. With null
	 * positionNames it only resets coordinates to (0,0) and returns before any adapter is set.
	 */
	private void showPoints() {
		if(strPoint != null){
			strPoint = null;
		}
		if (positionNames != null) {
			int i = 0;

			strPoint = new String[positionNames.length];

			// Category 8 reads one reflex region: row 0 gets its disease list, row 1 the position
			// description and row 2 the massage method, so positionNames needs at least three
			// entries.
			if (category == 8) {
				Cursor cur1 = dbHelper.queryReflectsByRegion(name);
				try {
				nameView.setText(name);
				if (cur1 != null && cur1.getCount() > 0) {
					if (cur1.moveToFirst()) {
						String strParts = "";
						String strDescription = "";
						String strUnitId = "";
						String strSickCureId = "";
						String strMainDisease = "";

						int idIndex = cur1.getColumnIndex("unit_id");
						strUnitId = cur1.getString(idIndex);
						Cursor cur2 = dbHelper.querySickCureVsReflectByReflect(strUnitId);
						if (cur2 != null && cur2.getCount() > 0) {
							if (cur2.moveToFirst()) {
								idIndex = cur2.getColumnIndex("sick_cure_id");
								do {
									strSickCureId = cur2.getString(idIndex);
									strUnitId = dbHelper.getReflectSickByUnitId(strSickCureId);

									// Each sick_cure_id from the link table is resolved to text
									// and appended with a trailing space, duplicates included.
									strMainDisease += strUnitId + " ";
								} while (cur2.moveToNext());
							}
						}
						if (cur2 != null) {
							cur2.close();
						}
						discussView.setText(strMainDisease);
						strPoint[i++] = strMainDisease;
						int intDescription = cur1.getColumnIndex("position_description");
						strDescription = cur1.getString(intDescription);
						strPoint[i++] = strDescription;
						
						int intParts = cur1.getColumnIndex("massage_method_1");
						strParts = cur1.getString(intParts);
						strPoint[i] = strParts;
						String coordinateText = cur1.getString(cur1.getColumnIndex("picture_coordinate"));
						// The column holds pairs like "x,y:x,y", each scaled; for example
						// "160,160" becomes 160*2970/320 = 1485 and 160*2962/320 = 1481.
						String[] coordinatePairs = coordinateText.split(":");
						if (coordinatePairs != null) {
							coordinates = new float[coordinatePairs.length][2];
							for (int j = 0; j < coordinatePairs.length; j++) {
								String pair = coordinatePairs[j];
								String[] xy = pair.split(",");
								if (category == 8) {
									coordinates[j][0] = Float.parseFloat(xy[0]) * (float) 2970 / 320;
									coordinates[j][1] = Float.parseFloat(xy[1]) * (float) 2962 / 320;
								} else {
									coordinates[j][0] = Float.parseFloat(xy[0]);
									coordinates[j][1] = Float.parseFloat(xy[1]);
								}
							}
						} else {
							coordinates = new float[1][2];
							coordinates[0][0] = 0;
							coordinates[0][1] = 0;
						}

						picturePath = cur1.getString(cur1.getColumnIndex("picture_path"));
					}
				}
				} finally {
					if (cur1 != null) {
						cur1.close();
					}
				}

			} else if (category == 9) {

				// Category 9 looks up one acupoint by name: row 0 gets its position description
				// and row 1 the diseases it treats, so positionNames needs at least two entries.
				Cursor cursor = dbHelper.queryPositionsByName(name);
				nameView.setText(name);
				if (null != cursor && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						String strDescription = "";
						int idIndex = cursor.getColumnIndex("position_description");
						strDescription = cursor.getString(idIndex);
						strPoint[0] = strDescription;
						discussView.setText(strPoint[0]);
						String strCode = cursor.getString(cursor.getColumnIndex("international_code"));
						String strMainDisease = "";
						//查询主治的功能
						Cursor cursorPos = dbHelper.querySickCureVsPositionByPosition(strCode);
						if (null != cursorPos && cursorPos.getCount() > 0) {
							if (cursorPos.moveToFirst()) {
								int idIndexPos = cursorPos.getColumnIndex("sick_cure_id");
								String strSickCureId = "";
								String strUnitId = "";
								do {
									strSickCureId = cursorPos.getString(idIndexPos);
									strUnitId = dbHelper.getSickCureByUnitId(strSickCureId);
									// contains is a substring test on the joined text, so an entry
									// that already occurs inside an earlier one is skipped as
									// well.
									if (false == strMainDisease.contains(strUnitId)) {
										strMainDisease += strUnitId + " ";
									}

								} while (cursorPos.moveToNext());
							}
						}
						if (cursorPos != null) {
							cursorPos.close();
						}
						strPoint[1] = strMainDisease;
						picturePath = cursor.getString(cursor.getColumnIndex("picture_path"));
						// picture_path may hold two names separated by ':'; when it does, this
						// branch keeps the second.
						String[] viewPaths = picturePath.split(":");
						if (viewPaths.length >= 2) {
							picturePath = viewPaths[1];
						}

						// Only the second pair is read; with a single pair the fresh array keeps
						// (0,0).
						String[] coordinatePairs = cursor.getString(cursor.getColumnIndex("picture_coordinate"))
								.split(":");
						if (coordinatePairs != null) {
							coordinates = new float[1][2];
							for (int j = 0; j < coordinatePairs.length; j++) {
								String[] xy = coordinatePairs[j].split(",");
								if (j == 1)// 右视图
								{
									coordinates[0][0] = Float.parseFloat(xy[0]) * (float) 2000 / 2000;
									coordinates[0][1] = Float.parseFloat(xy[1]) * (float) 2000 / 2000;
								}
							}

						} else {
							coordinates = new float[1][2];
							coordinates[0][0] = 0;
							coordinates[0][1] = 0;
						}
					}

				}
				if (cursor != null) {
					cursor.close();
				}

			} else {
				// Other categories treat each positionNames entry as a code, store its description
				// in strPoint and overwrite the entry with the point's name; show4 stores the
				// caller's array itself, so the caller sees these names too.
				for (int j = 0; j < positionNames.length; j++) {
					
					Cursor cursor = dbHelper.queryPositionsByCode(positionNames[j]);
					if (cursor != null && cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {

							String strDescription = "";

							int idIndex = cursor.getColumnIndex("position_description");
							strDescription = cursor.getString(idIndex);

							strPoint[j] = strDescription;
							idIndex = cursor.getColumnIndex("position_name");
							positionNames[j] = cursor.getString(idIndex);

							// Only the first point sets the header, text pane, picture and marker;
							// other rows get theirs on click through updateCoordinates.
							if (j == 0) {
								nameView.setText(positionNames[j]);
								discussView.setText(strPoint[j]);

								picturePath = cursor.getString(cursor.getColumnIndex("picture_path"));

								// Categories 1 and 3 to 7 take the second path part and the rest
								// take the first; a path without ':' is kept whole.
								String[] viewPaths = picturePath.split(":");
								if (viewPaths.length >= 2) {
									if (category == 1) {
										picturePath = viewPaths[1];

									} else if (category == 4 || category == 3 || category == 5 || category == 6 || category == 7) {
										picturePath = viewPaths[1];
									} else {
										picturePath = viewPaths[0];
									}

								}

								String[] coordinatePairs = cursor.getString(cursor
										.getColumnIndex("picture_coordinate")).split(":");
								if (coordinatePairs != null) {
									coordinates = new float[1][2];
									for (int pairIndex = 0; pairIndex < coordinatePairs.length; pairIndex++) {
										String[] xy = coordinatePairs[pairIndex].split(",");
										// Categories 1 and 3 to 7 take the second pair and category
										// 2 the first. Other categories leave (0,0).
										if (pairIndex == 1 && (category == 1 || category == 4 || category == 3
												|| category == 5 || category == 6|| category == 7)) {
											coordinates[0][0] = Float.parseFloat(xy[0]) * (float) 2000 / 2000;
											coordinates[0][1] = Float.parseFloat(xy[1]) * (float) 2000 / 2000;
										} else if (pairIndex == 0 && category == 2)// 左视图
										{
											coordinates[0][0] = Float.parseFloat(xy[0]);
											coordinates[0][1] = Float.parseFloat(xy[1]);
										}

									}

								} else {
									coordinates = new float[1][2];
									coordinates[0][0] = 0;
									coordinates[0][1] = 0;

								}

							}
						}
					}
					if (cursor != null) {
						cursor.close();
					}

				}

			}

		} else {
			coordinates = new float[1][2];
			coordinates[0][0] = 0;
			coordinates[0][1] = 0;
			return;
		}
		// The new adapter replaces any earlier one and starts with row 0 highlighted, matching the
		// texts set above.
		pointAdapter = new PointAdapter(this.context);
		pointAdapter.setSelectedPosition(0);
		if (category != 8 && category != 9) {
			nameView.setVisibility(0);
		}
		listView.setAdapter(pointAdapter);
		// For categories 8 and 9 a click only swaps the text pane. Otherwise the row label is cut
		// after its first '.', so "2.abc" gives "abc", and that name drives the picture, the
		// marker and the press count.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Resetting the segment can fire onCheckedChanged, which reloads the picture
				// before the reload below.
				if (AppPreferences.forYm) {
					segmentGroup.check(R.id.button_three);
				} else {
					segmentGroup.check(R.id.button_one);

				}

				pointAdapter.setSelectedPosition(position);
				if (category == 8 || category == 9) {
					discussView.setText(strPoint[position]);
					pointAdapter.notifyDataSetInvalidated();
				} else {
					TextView namePoint = (TextView) view.findViewById(R.id.tvPoint);
					String strName = namePoint.getText().toString();
					strName = strName.substring(strName.indexOf(".") + 1, strName.length());
					nameView.setText(strName);

					discussView.setText(strPoint[position]);

					pointAdapter.notifyDataSetInvalidated();
					updateCoordinates(strName);
					// updateCoordinates has just replaced picturePath, so this loads the clicked
					// point's picture for the current pressMode.
					loadImage(0);
					imageView.setImageBitmap(pointBitmap);
					pointDrawer.setImage(pointBitmap, coordinates[0][0], coordinates[0][1]);

					dbHelper.countPositionPress(strName);

					discussView.bringToFront();
				}
			}
		});
	}

	/**
	 * Opens a PNG in the del asset folder by base name; an IOException is printed and null is
	 * returned.
	 */
	private InputStream openPointImage(String strFileName)
	{
		InputStream im = null;
		
		try {
			im = context.getResources().getAssets().open("Acupuncture/img/del/" + strFileName + ".png");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return im;
	}

	private void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows the favorite state for categories 1, 9 and 8, each keyed by its own id looked up from
	 * name, and hides the icon for every other category.
	 */
	void updateFavoriteIcon(){
		if (category == 1){
			favoriteIcon.setVisibility(View.VISIBLE);
			String sickCureID = dbHelper.getUnitIdBySickCure(name);
			if (favoritesHelper.hasSick(sickCureID)) {
				favoriteIcon.setImageResource(R.drawable.omassage_favorite_title);
			} else {
				favoriteIcon.setImageResource(R.drawable.omassage_unfavorite);
			}
		} else if (category == 9) {
			favoriteIcon.setVisibility(View.VISIBLE);
			String code = dbHelper.getCodeByPositionName(name);
			if (favoritesHelper.hasPosition(code)) {
				favoriteIcon.setImageResource(R.drawable.omassage_favorite_title);
			} else {
				favoriteIcon.setImageResource(R.drawable.omassage_unfavorite);
			}
		} else if (category == 8) {
			favoriteIcon.setVisibility(View.VISIBLE);
			String reflectCode = dbHelper.getUnitIdByRegion(name);
			if (favoritesHelper.hasReflect(reflectCode)) {
				favoriteIcon.setImageResource(R.drawable.omassage_favorite_title);
			} else {
				favoriteIcon.setImageResource(R.drawable.omassage_unfavorite);
			}
		} else {
			favoriteIcon.setVisibility(View.INVISIBLE);
		}
	}
	

	/**
	 * Repeats show4's sizing 500 ms later through the list, then reloads the picture, looks up the
	 * marker buttons again and passes them to pointDrawer.resetView. For example, heightPixels
	 * 1920 and an action bar of 144 leave 1776, so the picture gets 1065 and the list 710, with
	 * integer division dropping the remainders.
	 */
	public void adjustLayoutDelayed() {
		if (pointDrawer != null) {
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					dm = context.getResources().getDisplayMetrics();
					int nActionBarHeight = ((Home) context).getActionBarHeight();
					int nViewHeigh = dm.heightPixels - nActionBarHeight;
					int imageHeight = nViewHeigh * 3 / 5;
					imageView.setBottom(imageHeight);
					if (AppConfig.verboseLogging) {
						Log.d("point view", "point view: dm.heightPixels" + dm.heightPixels + ";dm.widthPixels"
								+ dm.widthPixels);
					}
					if (AppConfig.verboseLogging) {
						Log.d("point view", "point view: nActionBarHeight" + nActionBarHeight + ";ViewHeight="
								+ nViewHeigh);
					}
					imageView.getLayoutParams().height = imageHeight;
					listView.getLayoutParams().height = nViewHeigh * 2 / 5;
					if (AppConfig.verboseLogging) {
						Log.d("point view", "point view: mListView.getHeight" + listView.getHeight() + ";imageView="
								+ imageView.getHeight());
					}
					listView.requestLayout();
					loadImage(currentIndex);
					imageView.setImageBitmap(pointBitmap);
					mButtons = null;
					mButtons = new Button[5];
					mButtons[0] = (Button) rootView.findViewById(R.id.btnFocusPoint_0);
					mButtons[1] = (Button) rootView.findViewById(R.id.btnFocusPoint_1);
					mButtons[2] = (Button) rootView.findViewById(R.id.btnFocusPoint_2);
					mButtons[3] = (Button) rootView.findViewById(R.id.btnFocusPoint_3);
					mButtons[4] = (Button) rootView.findViewById(R.id.btnFocusPoint_4);
					pointDrawer.resetView(imageView, pointBitmap, mButtons);
					// The listener is set before a segment is checked, so the check can go through
					// onCheckedChanged.
					segmentGroup.setOnCheckedChangeListener(PointView.this);
					// pressMode 0 or forYm selects button_three; otherwise button_one.
					if (AppPreferences.forYm || pressMode == 0) {
						segmentGroup.check(R.id.button_three);
					} else {
						segmentGroup.check(R.id.button_one);
					}
				}

			}, 500);
		}

	}

	/**
	 * Order matters here: the stores open before setupActionBar, which reads favorites; titleView
	 * exists only after setupActionBar; showPoints sets picturePath and coordinates before the
	 * first loadImage; and pointDrawer is built from that bitmap and those coordinates. context
	 * must be a Home, because it is cast to get the action bar height.
	 */
	public void show4(ViewGroup container, int category, String title, String[] positions) {
		this.attached = true;
		if (dbHelper == null) {
			dbHelper = new UserManualDao(context);
			dbHelper.open();
		}
		if (favoritesHelper == null) {
			favoritesHelper = new SavedItemStore(context);
			favoritesHelper.open();
		}
		this.category = category;
		positionNames = positions;
		this.name = title;
		this.setupActionBar();
		titleView.setText(name);
		this.container = container;
		this.container.addView(rootView);
		showPoints();


		loadImage(currentIndex);
		imageView.setImageBitmap(pointBitmap);
		dm = context.getResources().getDisplayMetrics();
		// The height left below the action bar goes three fifths to the picture and two fifths to
		// the list; adjustLayoutDelayed has a worked example.
		int nActionBarHeight = ((Home) context).getActionBarHeight();
		int nViewHeigh = dm.heightPixels - nActionBarHeight;
		int imageHeight = nViewHeigh * 3 / 5;
		imageView.setBottom(imageHeight);
		if(AppConfig.verboseLogging){Log.d("point view","point view: dm.heightPixels"+dm.heightPixels+";dm.widthPixels"+dm.widthPixels);}
		if(AppConfig.verboseLogging){Log.d("point view","point view: nActionBarHeight"+nActionBarHeight+";ViewHeight="+nViewHeigh);}
		imageView.getLayoutParams().height = imageHeight;
		listView.getLayoutParams().height = nViewHeigh * 2 / 5;
		if(AppConfig.verboseLogging){Log.d("point view","point view: mListView.getHeight"+listView.getHeight()+";imageView="+imageView.getHeight());}
		listView.requestLayout();

		pointDrawer = new ZoomPanController(context, dm, imageView, pointBitmap, zoomInButton, zoomOutButton, mButtons,listView, coordinates,contentLayout);
		// Raises the list, text pane, rlLine and zoom-out button above the picture within their
		// parents.
		listView.bringToFront();
		discussView.bringToFront();
		((RelativeLayout) rootView.findViewById(R.id.rlLine)).bringToFront();
		zoomOutButton.bringToFront();
		listView.post(new Runnable() {
			@Override
			public void run() {
			}
		});
		// Set only after pointDrawer exists, because the callback reloads the picture.
		segmentGroup.setOnCheckedChangeListener(PointView.this);
		if (AppPreferences.forYm || pressMode == 0) {
			segmentGroup.check(R.id.button_three);
		} else {
			segmentGroup.check(R.id.button_one);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	/**
	 * 1 makes loadImage use names ending in "_1.png", and 0 strips that two-character suffix; the
	 * segment buttons set it.
	 */
	public int pressMode = 1;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves pressMode unchanged but still reloads the picture.
		if (group == segmentGroup) {
			if (checkedId == R.id.button_one) {
				pressMode = 1;
			} else if (checkedId == R.id.button_three) {
				pressMode = 0;
			}
			loadImage(0);
			imageView.setImageBitmap(pointBitmap);
		}
	}

	/**
	 * Detaches only once per show4, but always closes the stores and drops positionNames, which
	 * brings the adapter's count to 0. closeListener is called directly, so setCloseListener must
	 * run before release while attached.
	 */
	public void release() {
		if (attached) {
			container.removeView(rootView);
			attached = false;
			closeListener.onClose();
		}
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		if (favoritesHelper != null) {
			favoritesHelper.close();
			favoritesHelper = null;
		}
		positionNames = null;
		
	}

	/**
	 * Needs rootView inflated; each marker's flash_point background is cast to AnimationDrawable
	 * and started here.
	 */
	public void initViews() {
		imageView = (ImageView) rootView.findViewById(R.id.image_view);
		zoomInButton = (ImageButton) rootView.findViewById(R.id.zoomInButton);
		zoomOutButton = (ImageButton) rootView.findViewById(R.id.zoomOutButton);
		nameView = (TextView) rootView.findViewById(R.id.tvSelName);
		discussView = (TextView) rootView.findViewById(R.id.tvDiscuss);
		discussView.setMovementMethod(ScrollingMovementMethod.getInstance());
		segmentGroup = (SegmentedRadioGroup) rootView.findViewById(R.id.segment_pic);
		mButtons[0] = (Button) rootView.findViewById(R.id.btnFocusPoint_0);
		mButtons[1] = (Button) rootView.findViewById(R.id.btnFocusPoint_1);
		mButtons[2] = (Button) rootView.findViewById(R.id.btnFocusPoint_2);
		mButtons[3] = (Button) rootView.findViewById(R.id.btnFocusPoint_3);
		mButtons[4] = (Button) rootView.findViewById(R.id.btnFocusPoint_4);

		contentLayout = (RelativeLayout) rootView.findViewById(R.id.RlContent);
		listView = (ListView) rootView.findViewById(R.id.ListView);
		zoomInButton.setVisibility(View.INVISIBLE);
		zoomOutButton.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
		for (int i = 0; i < 5; i++) {
			mButtons[i].setBackgroundDrawable(context.getResources().getDrawable(R.drawable.flash_point));
			m_aniDrAnimation[i] = (AnimationDrawable) mButtons[i].getBackground();
			m_aniDrAnimation[i].start();
		}
	}

	/**
	 * Holds a row's TextView in the row's tag so recycled rows skip findViewById.
	 */
	static class PointViewHolder {
		TextView textView = null;
	}

	/**
	 * Reads the outer positionNames and category on every call, so changes to them show after the
	 * next notify.
	 */
	private class PointAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private String logTag = "MyListViewAdapter";
		/**
		 * Highlighted row; -1 highlights none until setSelectedPosition runs.
		 */
		private int selectedPosition = -1;

		public PointAdapter(Context context) {
			// 获得当前界面的LayoutInflater对象
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			// positionNames is null after release, which gives an empty list.
			if(positionNames != null)
			{
				return positionNames.length;
			}
			else
			{
				Log.d("test", String.format("getcount=0"));
				return 0;
			}
			
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				PointViewHolder vh;
				if (convertView == null) {
					// A new row past the end of the array yields null; the catch below also
					// returns null on any error.
					if (position >=positionNames.length){
						return null;
					}
					vh = new PointViewHolder();
					if (AppConfig.verboseLogging) {
						Log.i(logTag, String.format("getView...%d", position));
					}
					// 获得自定义布局view
					convertView = inflater.inflate(R.layout.clom_user_manual_point, null);

					vh.textView = (TextView) convertView.findViewById(R.id.tvPoint);

					convertView.setTag(vh);
				} else {
					vh = (PointViewHolder) convertView.getTag();
				}

				// Categories 8 and 9 show plain names; the others show a 1-based number, so
				// position 0 shows "1.name", which the click handler strips off again.
				if (category == 8 || category == 9) {
					vh.textView.setText(positionNames[position]);
				} else {
					vh.textView.setText(String.format("%d.%s", position+1, positionNames[position]));
				}
				// Rows are reused, so both branches set a background to clear an old highlight.
				if (position == selectedPosition) {
					convertView.setBackgroundResource(R.drawable.bg_dark3);
				} else {
					convertView.setBackgroundResource(R.drawable.bg_dark4);
				}

				return convertView;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("view_user_manual_points", "listview get view error :" + e.toString());
			}
			return null;
		}

	}

	/**
	 * Opens the picture asset for the current category and pressMode and decodes it into
	 * pointBitmap; on IOException pointBitmap becomes null. An empty picturePath loads
	 * omassage_body01 from the del folder and skips every category branch, leaving segment
	 * visibility as it was.
	 */
	void loadImage(int index) {
		InputStream im = null;
		if (picturePath == null || picturePath.equals("")) {
			im = openPointImage(String.format("omassage_body01"));
		} else {
			// Lowercased in the field itself, so later loads see the lowercase name.
			picturePath = picturePath.toLowerCase();
		}
		try {
			AssetManager am = context.getResources().getAssets();
			if (im != null) {
				// the default picture is already open
			} else if (category == 8) {
				// Reflex pictures have no press-mode variant, so the segment is hidden.
				im = am.open("Acupuncture/img_reflect/" + picturePath);
				 segmentGroup.setVisibility(View.INVISIBLE);

			} else if (category == 9) {
				if (AppPreferences.forYm) {
					segmentGroup.setVisibility(View.INVISIBLE);

				} else {
					segmentGroup.setVisibility(View.VISIBLE);

				}
				// Mode 0 drops the two characters before ".png" only when another '_' follows the
				// first one: "ab_cd_1.png" becomes "ab_cd.png", while "ab_cd.png" and names
				// without '_' stay unchanged.
				if (pressMode == 0) {
					int nTupennum = picturePath.substring(picturePath.indexOf("_") + 1, picturePath.length()).indexOf(
							"_");
					if (nTupennum > 0) {
						picturePath = picturePath.substring(0, picturePath.indexOf(".png"));
						picturePath = picturePath.substring(0, picturePath.length() - 2) + ".png";
					}
				} else if (!picturePath.endsWith("_1.png")) {
					// Mode 1 appends "_1" to the current picturePath field unless it is already
					// there, e.g. "ab_cd.png" becomes "ab_cd_1.png". picturePath must contain ".png" here, or substring
					// throws, and only IOException is caught below.
					picturePath = picturePath.substring(0, picturePath.indexOf(".png"));
					picturePath += "_1.png";
				}
				im = am.open("Acupuncture/img/del/" + picturePath);
			} else if (category == 1) {
				// Same visibility rule and pressMode rewriting as category 9, in the same del
				// folder.
				if (AppPreferences.forYm) {
					segmentGroup.setVisibility(View.INVISIBLE);

				} else {
					segmentGroup.setVisibility(View.VISIBLE);

				}
				if (pressMode == 0) {
					int nTupennum = picturePath.substring(picturePath.indexOf("_") + 1, picturePath.length()).indexOf(
							"_");
					if (nTupennum > 0) {
						picturePath = picturePath.substring(0, picturePath.indexOf(".png"));
						picturePath = picturePath.substring(0, picturePath.length() - 2) + ".png";
					}
				} else if (!picturePath.endsWith("_1.png")) {
					picturePath = picturePath.substring(0, picturePath.indexOf(".png"));
					picturePath += "_1.png";
				}
				im = am.open("Acupuncture/img/del/" + picturePath);

			} else if (category == 4 || category == 3 || category == 5 || category == 6 || category == 7) {
				if (AppPreferences.forYm) {
					segmentGroup.setVisibility(View.INVISIBLE);

				} else {
					segmentGroup.setVisibility(View.VISIBLE);

				}
				if (pressMode == 0) {
					int nTupennum = picturePath.substring(picturePath.indexOf("_") + 1, picturePath.length()).indexOf(
							"_");
					if (nTupennum > 0) {
						picturePath = picturePath.substring(0, picturePath.indexOf(".png"));
						picturePath = picturePath.substring(0, picturePath.length() - 2) + ".png";
					}
				} else if (!picturePath.endsWith("_1.png")) {
					picturePath = picturePath.substring(0, picturePath.indexOf(".png"));
					picturePath += "_1.png";
				}
				im = am.open("Acupuncture/img/del/" + picturePath);
			} else {
				// Category 2 and any other value load from the img folder with the name as stored
				// and no pressMode rewriting.
				segmentGroup.setVisibility(View.INVISIBLE);

				im = am.open("Acupuncture/img/" + picturePath);
			}
			// Reading PNG using Java
			int x = im.available();
			byte b[] = new byte[x];
			im.read(b);
			pointBitmap = BitmapFactory.decodeByteArray(b, 0, x);

		} catch (IOException ioe) {
			pointBitmap = null;
			Log.e("test", "write file", ioe);
		} finally {
			// Errors while closing are ignored, so they cannot replace the decoded result.
			try {
				if (im != null) {
					im.close();
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Reloads picturePath and the marker for a point clicked in the list, with the same path and
	 * pair choice as showPoints uses for its first row, but writes into coordinates[0] instead of
	 * a new array. Categories 1 and 3 to 7 need a second coordinate pair.
	 */
	void updateCoordinates(String pointName) {
		Cursor cursor = dbHelper.queryPositionsByName(pointName);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				picturePath = cursor.getString(cursor.getColumnIndex("picture_path"));
				String[] viewPaths = picturePath.split(":");
				if (viewPaths.length >= 2) {
					if (category == 1) {
						picturePath = viewPaths[1];
					} else if (category == 4 || category == 3 || category == 5 || category == 6 || category == 7) {
						picturePath = viewPaths[1];
					} else {
						picturePath = viewPaths[0];
					}

				}

				String[] coordinatePairs = cursor.getString(cursor.getColumnIndex("picture_coordinate")).split(":");
				String pair = coordinatePairs[0];
				String[] xy = pair.split(",");
				if (category == 1) {
					pair = coordinatePairs[1];
					xy = pair.split(",");
					coordinates[0][0] = Float.parseFloat(xy[0]) * (float) 2000 / 2000;
					coordinates[0][1] = Float.parseFloat(xy[1]) * (float) 2000 / 2000;
				} else if (category == 4 || category == 3 || category == 5 || category == 6 || category == 7) {
					pair = coordinatePairs[1];
					xy = pair.split(",");
					coordinates[0][0] = Float.parseFloat(xy[0]) * (float) 2000 / 2000;
					coordinates[0][1] = Float.parseFloat(xy[1]) * (float) 2000 / 2000;
				} else {
					coordinates[0][0] = Float.parseFloat(xy[0]);
					coordinates[0][1] = Float.parseFloat(xy[1]);
				}

			}
			cursor.close();
		}

	}

	/**
	 * Called from release after rootView leaves its container.
	 */
	public interface CloseListener {
		public void onClose();
	}

	private CloseListener closeListener;
	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}
	
	/**
	 * Replaces the Home activity's action bar content with a custom title view, then finds the
	 * favorite, title and cancel views through the activity. dbHelper and favoritesHelper must
	 * already be open, because updateFavoriteIcon and the click handler use them.
	 */
	public void setupActionBar(){
		Home home = (Home)context;
		home.hideButtonsForMode();
		actionBar = home.getActionBar();
		// Clearing every display option with mask -1 leaves only what the calls below turn on.
		actionBar.setDisplayOptions(0, -1);
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.user_manual_points_title, null, false);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        actionBar.setCustomView(v, layout);
		actionBar.show();
		
		favoriteIcon = (ImageView)home.findViewById(R.id.ivFavorite_point);
		titleView = (TextView)home.findViewById(R.id.tvTitle);
		cancelIcon = (ImageView)home.findViewById(R.id.action_cancel);
		
		
		if (favoritesShown)
			updateFavoriteIcon();
		else
			favoriteIcon.setVisibility(View.INVISIBLE);
		
		titleView.setText(name);
		
		ColorDrawable cd = new ColorDrawable();
		cd.setColor(0xfffefefe);
		actionBar.setBackgroundDrawable(cd);
		// A click toggles the favorite for categories 1, 9 and 8, using the same ids as
		// updateFavoriteIcon, then updates the icon and shows a toast; other categories ignore it.
		favoriteIcon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (category == 1) {
					String sickCureID = dbHelper.getUnitIdBySickCure(name);
					if (!favoritesHelper.hasSick(sickCureID)) {
	                    favoritesHelper.insertSick(sickCureID);
	                    favoriteIcon.setImageResource(R.drawable.omassage_favorite_title);
	                    showToast(context.getString(R.string.AddToapplicationList));
	                } else {
	                	favoritesHelper.removeSick(sickCureID);
	                	favoriteIcon.setImageResource(R.drawable.omassage_unfavorite);
	                	showToast(context.getString(R.string.DelToapplicationList));
	                }
				} else if (category == 9) {
					String code = dbHelper.getCodeByPositionName(name);
					if (!favoritesHelper.hasPosition(code)) {
						favoritesHelper.insertPosition(code);
						favoriteIcon.setImageResource(R.drawable.omassage_favorite_title);
						showToast(context.getString(R.string.AddToapplicationList));
					} else {
						favoritesHelper.removePosition(code);
						favoriteIcon.setImageResource(R.drawable.omassage_unfavorite);
						showToast(context.getString(R.string.DelToapplicationList));
					}
				} else if (category == 8) {
					String reflectCode = dbHelper.getUnitIdByRegion(name);
					if (!favoritesHelper.hasReflect(reflectCode)) {
						favoritesHelper.insertReflect(reflectCode);
						favoriteIcon.setImageResource(R.drawable.omassage_favorite_title);
						showToast(context.getString(R.string.AddToapplicationList));
					} else {
						favoritesHelper.removeReflect(reflectCode);
						favoriteIcon.setImageResource(R.drawable.omassage_unfavorite);
						showToast(context.getString(R.string.DelToapplicationList));
					}
				}
			}
		});
		// Cancel runs the full release, which detaches the view and closes both stores.
		cancelIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				release();
			}
		});

	}
}
