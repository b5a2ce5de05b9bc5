package com.syvimex.OHA;

import android.content.Context;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//***************************************
//** For managing the current and previous versions of UI page files
//** Each UI dir holds a _dateInfo json file with its version info
//** Previous UI dirs are named by their update time (or "old"/"default")
//***************************************

public class PageVersionManager {
	private Context context=null;
	/**
	 * Number of previous UIs kept by createUiJson; entries beyond it are removed.
	 */
	private int maxUiCount=3;
	/**
	 * No-op until setCallback is called: putValue ignores values and lookup returns null.
	 */
	private ValueStore callback=new  ValueStore(){
		@Override
		public void putValue(int _pageIndex, String url) {
			return;
		}
		@Override
		public String lookup(int _pageIndex) {
			return null;
		}
	};

	//*****************************************************
	//**  PUBLIC METHODS
	//*****************************************************

	public PageVersionManager(Context _context) {
		context=_context;
	}

	//*********************************************************
	//**** Create the version info json for a UI
	//**** 1. Create a new json containing version info of the record
	//**** 2. Unless it is the new page, move the plain previous dir aside
	//**** 3. If there are too many previous UIs, remove the oldest ones
	//*********************************************************
	public void createUi(ItemRecord _rec)
			throws IOException, JSONException 
	{
		createUiJson(_rec, false);
	}
	public void createUiJson(ItemRecord _rec, Boolean _isNewPage)
			throws IOException, JSONException 
	{
		AppLog.debug("OhaVersionManager.createUiJson start, _isNewPage="+_isNewPage);
		// A new page writes its json into the current dir with Date "default". Otherwise the json
		// goes into the new dir, stamped with the current time.
		String _root=OhaOptions.newDirName;
		if(_isNewPage) _root=OhaOptions.curDirName;

		boolean _isUserDef=_rec.checksum.startsWith("&");
		AppLog.debug("OhaVersionManager.createUiJson start, Version = "+_rec.title);

		File _dateInfoF = new File(getUiRootDir(_rec), _root + File.separator + "_dateInfo");
		AppLog.debug("createUiJson start, file=" + _dateInfoF.getAbsolutePath());

		//*** Create basic JSON string for UI info
		JSONObject _obj = new JSONObject();
		_obj.put("Version", _rec.title);
		_obj.put("Date", (_isNewPage)?"default":formatCurrentTime());
		_obj.put("Lock", false);
		_obj.put("Url", _rec.path);

		//*** Create json file
		if (_dateInfoF.getParentFile().exists() == false) {
			_dateInfoF.getParentFile().mkdirs();
		}
		writeJson(_dateInfoF,_obj);

		// For a new page, the previous-dir handling and pruning are skipped entirely.
		if(_isNewPage == false) {
			try {
				//***** change name of the plain previous data directory to "_old" or delete it
				File _oldPrevF = new File(getUiRootDir(_rec), OhaOptions.prevDirName);
				File _prevOldF = new File(getUiRootDir(_rec), OhaOptions.prevDirName + "_old");
				AppLog.debug("OhaVersionManager.createUiJson cp0a, _oldPrevF=" + _oldPrevF.getAbsolutePath());
				AppLog.debug("OhaVersionManager.createUiJson cp0b, _prevOldF=" + _prevOldF.getAbsolutePath());
				if( _oldPrevF.exists()) {
					AppLog.debug("OhaVersionManager.createUiJson cp0c, _oldPrevF exists");
					// An "_old" dir already exists, so the plain previous dir is deleted instead
					// of renamed. This keeps at most one "_old" dir.
					if(_prevOldF.exists()) {
						//*** "_old" directory already exists, so delete the plain previous directory
						AppLog.debug("OhaVersionManager.createUiJson cp1a");
						boolean _isOK = deleteRecursive(_oldPrevF);
						AppLog.debug("OhaVersionManager.createUiJson cp1b _isOK="+_isOK);
					} else {
						//*** Change dir name to the "_old" directory
						AppLog.debug("OhaVersionManager.createUiJson cp1c");
						AppLog.debug("OhaVersionManager.createUiJson cp1d _isOK="+_oldPrevF.renameTo(_prevOldF));
						//*** Create a new json file for the renamed previous UI 
						_obj.put("Version", "unknown");
						_obj.put("Date", "old");
						File _prvDateInfoF = new File(_prevOldF, "_dateInfo");
						writeJson(_prvDateInfoF,_obj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.error("Error, prev file process error!!");
			}

			try {
				//**** Delete old UIs over Max UI count
				ArrayList<VersionInfo> _list = listUiInfos(_rec);
				AppLog.error("Keep MaxUiNo UI _list.size()!!" + _list.size());
				if (_list.size()>maxUiCount) {
					// The list is newest first, so everything past the first maxUiCount entries is
					// removed. With 5 entries and maxUiCount 3, indexes 3 and 4 go. Locked dirs
					// make removeUi return false and are kept. A key failing validateDateKey
					// throws and ends the loop.
					for (int i = maxUiCount; i < _list.size(); i++) {
						String _date = _list.get(i).oldVersion;
						removeUi(_rec, _date);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.error("Keep MaxUiNo UI error!!");
			}
		}
	}

	public VersionInfo getCurrentUiInfo() {
		return getUiInfo(null);
	}

	//**** Get the current UI version info
	public VersionInfo getUiInfo(ItemRecord _rec) {
		File _rootF = getUiRootDir(_rec);
		File _curF = new File(_rootF, OhaOptions.curDirName);
		VersionInfo _info=new VersionInfo();
		try {
			_info = readUiInfo2(_curF);
		} catch (Exception e) {
			// On any read failure, the version comes from the callback. The default callback
			// returns null.
			e.printStackTrace();
			_info.oldVersion="unKnown";
			//*** ask the callback for the config version
			_info.version=(_rec==null)?"unknown":callback.lookup(_rec.index);
		}
		return _info;
	}

	//****************************************************
	//**** Get UI object containing version info specified by _date
	//****************************************************
	public VersionInfo getUiInfoByDate(ItemRecord _rec, String _date) {
		File _prevF = new File(getUiRootDir(_rec), OhaOptions.prevDirName + "_" + _date);
		VersionInfo _uiInfo=null;
		try {
			// Returns null when the dir is missing or unreadable. The key is not validated here.
			_uiInfo = readUiInfo2(_prevF);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _uiInfo;
	}
	//****************************************************
	//**** Get list of UI info in the previous and old UI dirs
	//****************************************************
	public ArrayList<VersionInfo> listUiInfos(ItemRecord _rec) 
	{
		File _rootF = getUiRootDir(_rec);
		File[] _dirList=_rootF.listFiles();
		ArrayList<VersionInfo> _list = new ArrayList<VersionInfo>();
		if(_dirList==null) return _list;

		//**** Put valid prev UI dirs into the list in date desc order
		Pattern _p = Pattern.compile("Prev(?:_(.*))$");
		// Only names that are exactly "Prev_" plus a tail match. Group 1 is that tail, and it must
		// equal the Date value in the json to be listed.
		for(File _dirF:_dirList){
			Matcher _m = _p.matcher(_dirF.getName());
			if(_m.matches()==false) continue;
			try {
				//*** Get object from _dateInfo in the Prev directory
				VersionInfo _obj=new VersionInfo();
				// A missing _dateInfo yields null and leaves the entry with VersionInfo defaults.
				// Malformed json throws and is caught below, which skips that dir.
				JSONObject _uiObj = readJson(new File(_dirF,"_dateInfo"));
				if(_uiObj!=null){
					if(_uiObj.has("Version")) _obj.version=_uiObj.getString("Version");
					if(_uiObj.has("Date")) _obj.oldVersion=_uiObj.getString("Date");
					if(_uiObj.has("Lock")) _obj.enabled=_uiObj.getBoolean("Lock");
				}

				//*** Put object into the list in prioritized and desc updateTime order
				//*** (date contains timestamp(sorted desc), but old and default are exceptions
				//*** (so that deleting too old UI can be done easily)
				if(_obj.oldVersion.compareTo("default")==0){
					//** default value does not have to be sorted
					_list.add(_obj);
				} else if(_obj.oldVersion.compareTo("old")==0){
					//** old has lower priority 
					//** (If there is already default value, put old just before it)
					if(_list.size()>0 && 
							_list.get(_list.size()-1).oldVersion.compareTo("default")==0){
						// A "default" entry always sits last, so "old" is slipped in just before
						// it. A "default" found later is simply appended after it.
						_list.add(_list.size()-1, _obj);
					}else{
						_list.add(_obj);
					}
				}else{
					String _date=_m.group(1);
					//** Search sorted position in the list for timestamptext
					//** (Text is specified at the tail part of the dir name)
					int _sortedIdx=0;
					// Timestamp keys are 12 digits in yyyyMMddHHmm form, so string comparison
					// matches time order: 201503131150 sorts before 201503131050. The new entry
					// goes before the first smaller timestamp or the first "old"/"default" entry.
					// The list therefore stays newest first, followed by "old", then "default".
					while(true){
						if(_sortedIdx>=_list.size()) break;
						String _existText=_list.get(_sortedIdx).oldVersion;
						if(_existText.compareTo(_date)<0 
								|| _existText.compareTo("old")==0
								|| _existText.compareTo("default")==0) break;
						_sortedIdx++;
					}
					if( _obj.oldVersion.compareTo("old")==0){
						//*** Put into the end of list 
						_list.add(_obj);
					}else if(_obj.oldVersion.compareTo(_date)==0){
						//*** Put into sorted position
						_list.add(_sortedIdx, _obj);
					}else{
						//*** Unexpected case
						AppLog.warn("OhaCtrl.getUiInfoList Warning, "
								+ " Date name(" + _date +") and Json value("+ _obj.oldVersion+") mismatch");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for(int i=0;i<_list.size();i++){
			AppLog.debug("VerList(" + i + "), updateTime="+ _list.get(i).oldVersion 
					+", version="+ _list.get(i).version +", lock="+ _list.get(i).enabled);
		}
		return _list;
	}
	//****************************************************
	//**** Get the list of UI version info in the previous and old UI dirs
	//**** The format is like the following
	//****  201503131150:version:N,201503131050:version:Y,default:version:N,..
	//**** Entries are sorted by their update time in desc order
	//**** Exception entries have "default" or "old" and are put at the end
	//****************************************************
	public String describeUiList(ItemRecord _rec) 
	{
		AppLog.debug("OhaVersionManager.getUiList start");  
		ArrayList<VersionInfo> _list=listUiInfos(_rec);
		String _ret="";
		for(int i=0; i<_list.size(); i++) {
			// Comma goes between entries only. An empty list gives an empty string.
			if(i!=0) _ret+=",";
			VersionInfo _info=_list.get(i);
			String _uiInfo=_info.oldVersion 
			+ ":" + _info.version 
			+ ":" + ((_info.enabled)?"Y":"N");
			_ret+=_uiInfo;
			AppLog.debug("OhaVersionManager.getUiList cp, i=" + i + ", _uiInfo=" + _uiInfo);
		}
		AppLog.debug("OhaVersionManager.getUiList end, _ret=" + _ret);
		return _ret;
	}

	//***************************
	//**** Get lock status of the current version
	//***************************
	public boolean isCurrentLocked(ItemRecord _rec) throws Exception {
		File _rootF = getUiRootDir(_rec);
		return isLocked(new File(_rootF, OhaOptions.curDirName));
	}

	//***************************
	//**** Get lock status of the specified version
	//***************************
	public boolean isUiLocked(ItemRecord _rec,String _date) throws Exception {
		File _verF = getUiDir(_rec,_date);
		return isLocked(_verF);
	}
	
	//***************************
	//**** Remove the specified UI
	//**** If the specified UI is locked, do nothing and return false
	//**** If success, return true
	//***************************
	public boolean removeUi(ItemRecord _rec, String _date) throws Exception {
		AppLog.debug("removeUi cp0 ("+_rec.index+", "+_date+")start");
		// Validates the key before it is used in a dir name.
		validateDateKey(_date);
		File _dirFile = getUiDir(_rec, _date);
		// A missing version is an error here, not a false return, so callers can tell it apart
		// from a locked one.
		if(_dirFile.exists()==false){
			throw new Exception("Error!!No such version with"
			+" the _date("+_date+") !!_dirFile="+_dirFile.getPath());
		}
		if(!_dirFile.isDirectory()){
			throw new Exception("Error!!UI file("
			+_dirFile.getPath()+") is not a directory!!");
		}
		// Locked dirs are left in place and reported with false rather than an exception.
		if(isLocked(_dirFile)){
			return false;
		}else{
			return deleteRecursive(_dirFile);
		}
	}
	
	//***************************
	//**** Set lock status of the current version 
	//***************************
	public void setCurrentLock(ItemRecord _rec, boolean _isLock) throws Exception {
		File _rootF = getUiRootDir(_rec);
		File _verF = new File(_rootF, OhaOptions.curDirName);
		setLock(_verF, _isLock);
	}
	
	//*** Set the call back function
	public void setCallback(ValueStore _callback){
		callback=_callback;
	}

	//***************************
	//**** Set lock status of the specifed version 
	//***************************
	public void setUiLock(ItemRecord _rec,String _date,boolean _isLock) throws Exception {
		File _verF = getUiDir(_rec,_date);
		setLock(_verF, _isLock);
	}

	//****************************************************
	//**** Move the current UI to a previous dir named by its date
	//**** and make the UI specified by _newDate current,
	//**** then pass the url read from the former current UI to the callback
	//****************************************************
	public void setUiVersion2(ItemRecord _rec, String _newDate) throws Exception 
	{
		AppLog.debug("setUiVersion("+_rec.index+", "+_newDate+")");
		//**** newUI is the version data specified by newDate that will be set as current UI
		File _newUIDir = getUiDir(_rec,_newDate);
		File _rootF = getUiRootDir(_rec);
		File _curUIDir = new File(_rootF, OhaOptions.curDirName);

		//**** Parse curUI date info JSON 
		VersionInfo _curUIInfo;
		// Throws if the current dir is missing. Its Date names the Prev dir it is moved to, and
		// its Url is the value handed to the callback.
		_curUIInfo=readUiInfo2(_curUIDir);

		File _newPrev = new File(_rootF, OhaOptions.prevDirName + "_" + _curUIInfo.oldVersion);
		AppLog.debug("setUiVersion cp0: _newPrev=" + _newPrev.getAbsolutePath()+", _prev="+_newUIDir.getAbsolutePath());
		if (_newUIDir.exists() == false) {
			throw new Exception("Error!!The UI with updateTime=" + _newDate 
					+ " does not exist(" + _newUIDir.getAbsolutePath() + ")");
		}
		// The current dir is moved aside first, freeing the current name for the selected version.
		_curUIDir.renameTo(_newPrev);
		// Rename results are not checked here.
		_newUIDir.renameTo(_curUIDir);

		String _url = _curUIInfo.path;
		if(_url==null){
			throw new Exception("Error!!configUrl is null");
		}
		// The url passed on comes from the UI that was current before the switch.
		callback.putValue(_rec.index, _url);
		AppLog.debug("OhaCtrl.setUiVersion end");
	}

	//**** get root directory of UI data files for the record
	//**** (no record or a record whose checksum starts with "&" uses the common root)
	public File getUiRootDir(ItemRecord _rec) {
		if (_rec == null) {
			return getRootDir();
		}
		// Records whose checksum starts with "&" share the common root with the null record. All
		// other records get "OhaPage_<index>" under the app files dir.
		if (_rec.checksum.startsWith("&")) {
			return getRootDir();
		}
		return getPageDir(_rec.index);
	}

	//***************************************
	//**** PRIVATE METHODS
	//***************************************
	private void validateDateKey(String _wk) throws Exception{
		// matches() needs the whole key to be "old", "default" or exactly 12 digits. The key
		// becomes part of a dir name.
		Pattern _p=Pattern.compile("(?:old|default)$|(?:[0-9]{12})$");
		Matcher _m=_p.matcher(_wk);
		if(_m.matches()==false){
			throw new Exception("Error!! _uiKey("+_wk+") has wrong format");
		}
	}

	//**** For generating a new dir name
	private String formatCurrentTime() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// Calendar.MONTH is zero based, hence month + 1. For example, 13 Mar 2015 11:50 gives
		// "201503131150", the 12-digit form accepted by validateDateKey.
		return String.format("%04d%02d%02d%02d%02d",
				year, month + 1, day, hour, minute);
	}

	//**** get root directory for UI data files
	private File getRootDir() {
		return new File(context.getFilesDir(), OhaOptions.cacheDirName);
	}
	//**** get directory for UI data files of the page
	private File getPageDir(int _pageIndex) {
		return new File(context.getFilesDir(), "OhaPage_"+_pageIndex);
	}

	private File getUiDir(ItemRecord _rec,String _date) throws Exception{
		File _rootF = getUiRootDir(_rec);
		validateDateKey(_date);
		return new File(_rootF, OhaOptions.prevDirName+"_"+_date);
	}
	
	//**** Check if the UI dir file has lock flag
	private boolean isLocked(File _dirF) throws Exception {
		if (_dirF.isDirectory() == false) {
			throw new Exception("Error! " + _dirF.getAbsolutePath() + " is not a directory");
		}
		File _f = new File(_dirF, "_dateInfo");
		// A missing file, an unreadable file or a missing Lock key all count as unlocked.
		if(_f.exists()==false) return false;
		JSONObject _json=readJson(_f);
		if(_json==null) return false;
		boolean _lValue=false;
		try{
			// A Lock value that is not a boolean is logged and treated as false.
			_lValue = _json.getBoolean("Lock");
		}catch(JSONException e){
			e.printStackTrace();	
		}
		return _lValue;
}

	//**********************************
	//*** For obtaining usiInfoJSON from json file
	//**********************************
	private JSONObject readJson(File _f) throws IOException, JSONException {
		byte[] _buf = new byte[1024];
		FileInputStream _fis;
		try {
			_fis = new FileInputStream(_f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();	
			// A missing file is reported as null rather than thrown. Callers treat null as "no
			// info".
			return null;
		}
		String _t = "";
		try {
		// Reads in 1024-byte chunks and stops at the first read returning fewer bytes; -1 adds
		// nothing. Each chunk is decoded with the platform default charset.
		while (true) {
			int _rc = _fis.read(_buf);
			if (_rc != _buf.length) {
				if (_rc > 0) _t += new String(_buf, 0, _rc);
				break;
			}
			_t += new String(_buf);
		}
		// Empty or malformed content throws JSONException here.
		return new JSONObject(_t);
		} finally {
			_fis.close();
		}
	}
	//**********************************
	//*** For obtaining version info from the _dateInfo json file in the UI dir
	//**********************************
	private VersionInfo readUiInfo2(File uiDir) throws Exception 
	{ 
		AppLog.debug("readUiInfo(" + uiDir.getPath() + ") start");
		if (uiDir.exists() == false) {
			throw new Exception("Error!!" + uiDir.getPath() + " does not exist");
		} else if (uiDir.isFile()) {
			throw new Exception("Error!!" + uiDir.getPath() + " must be a directory");
		}
		VersionInfo _obj=new VersionInfo();
		File _f = new File(uiDir, "_dateInfo");
		JSONObject _json=readJson(_f);
		if(_json==null) return _obj;
		if(_json.has("Version")){
			_obj.version=_json.getString("Version");
			AppLog.debug("OhaVersionManager.readUiInfo, read version=" + _obj.version);
		}
		if(_json.has("Date")){
			_obj.oldVersion=_json.getString("Date");
			AppLog.debug("OhaVersionManager.readUiInfo, read updateTime=" + _obj.oldVersion);
		}
		if(_json.has("Lock")){
			_obj.enabled=_json.getBoolean("Lock");
			AppLog.debug("OhaVersionManager.readUiInfo, read isLock=" + _obj.enabled);
		}
		if(_json.has("Url")){
			_obj.path=_json.getString("Url");
			AppLog.debug("OhaVersionManager.readUiInfo, read URL=" + _obj.path);
		}
		return _obj;
	}

	//**********************************
	//*** Delete the file or the directory with its contents
	//**********************************
	private boolean deleteRecursive(File fileOrDirectory) {
		boolean _isOK = fileOrDirectory.exists();
		// A nonexistent path returns false without any attempt.
		if (_isOK == false) return false;

		if (fileOrDirectory.isDirectory()) {
			// Child results are ignored; only the result of deleting this entry is returned.
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		return fileOrDirectory.delete();
	}
	//***************************
	//**** Set lock status of the specifed dir obejct
	//***************************
	private void setLock(File _dirF, boolean _isLock) throws Exception {
		if (_dirF.isDirectory() == false) {
			throw new Exception("Error! " + _dirF.getAbsolutePath() + " is not a directory");
		}
		File _f = new File(_dirF, "_dateInfo");
		JSONObject _json=readJson(_f);
		// With no existing json, the written file holds only the Lock key.
		if(_json==null){
			_json=new JSONObject();
		}
		_json.put("Lock",_isLock);
		writeJson(_f, _json);
	}
	//*******************************
	//*** Write the json object into the file
	//******************************
	private void writeJson(File _f, JSONObject _obj) throws IOException, JSONException {
		// Indent of 2 is cosmetic; readers only parse the json.
		String _jsonStr = _obj.toString(2);
		AppLog.debug("OhaCtrl.createUiJson, _jsonStr=" + _jsonStr);
		// Overwrites any existing file completely.
		FileOutputStream _fos = new FileOutputStream(_f);
		_fos.write(_jsonStr.getBytes());
		_fos.close();
	}
}
