/*
 * Watches /sys/bus/usb/devices from a background looper thread for one USB device and calls the
 * DeviceFoundListener. start resets the entry-count baseline and setPolling spawns a thread whose
 * looper runs pollTask, which reschedules itself every pollIntervalMs while polling is on and its
 * looper is still the current one. The listener fires in two cases: sysfs shows the device while
 * UsbManager still does not list it one second later, or the number of sysfs entries grows and is
 * unchanged 500 ms later. stop quits the looper and ends the thread.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxUsbMonitor {

	private volatile boolean polling = false;
	private volatile Looper pollLooper = null;
	private static String USB_DEVICES_PATH = "/sys/bus/usb/devices";
	/**
	 * Matches whole names of one digit, a dash and one digit such as "1-1"; names like "1-10",
	 * "1-1.2" or "1-1:1.0" do not match.
	 */
	private Pattern portPattern = Pattern.compile("[0-9]-[0-9]");

	private UsbManager usbManager = null;
	
	private File usbDirectory = null;
	
    private Context context;
    /**
     * While false, no handler is created and showMessage is never reached.
     */
    private boolean DEBUG = false;
    
	private Handler handler = null;
	
	/**
	 * Does nothing, so scans before setListener is called have no effect.
	 */
	private DeviceFoundListener listener = new DeviceFoundListener() {
		@Override
		public void onDeviceFound() {
		}
	};
	
	public LinuxUsbMonitor(Context _context) {
	    this(_context, (UsbManager) _context.getSystemService(Context.USB_SERVICE));
	}
	
	public LinuxUsbMonitor(Context _context, UsbManager manager) {
		this(_context, manager, -1);
	}
	
	private int pollIntervalMs = 5000;

	/**
	 * pollMs of -1 keeps the 5000 ms default. The manager passed in is then replaced by the
	 * context's USB service, which is what hasOhaDevice queries.
	 */
	public LinuxUsbMonitor(Context _context, UsbManager manager, int pollMs) {
		
		this.context = _context; 
		this.usbManager = manager;
		
		if(pollMs != -1) pollIntervalMs = pollMs;
		
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		
		usbDirectory = new File(USB_DEVICES_PATH);
		
		if( DEBUG )
		handler = new Handler(Looper.getMainLooper());
	}
	
	
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			try {
				
				if( scanUsbDirectory()  ) {
					
					if( hasOhaDevice() == false ) {
						Thread.sleep(1000);
						
						if( scanUsbDirectory()) {
							if( hasOhaDevice() == false ) {
								listener.onDeviceFound();
							}
						}
					}
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				DebugLog.logInfo("OHA Device in Linux can't be found!!(Exception)");
				
				if( DEBUG )
					showMessage("OHA Device in Linux can't be found!!(" + e.getMessage()+ ")");
				
			}
			// new Handler() binds to this thread's looper. A thread whose looper is no longer the
			// current pollLooper, or any thread once polling is off, quits instead of
			// rescheduling; removeCallbacks keeps at most one pending task.
			Handler loopHandler = new Handler();
			if (polling && Looper.myLooper() == pollLooper) {
				loopHandler.removeCallbacks(this);
				loopHandler.postDelayed(this, pollIntervalMs);
			} else {
				Looper.myLooper().quit();
			}
						
		}
	};
	
	/**
	 * Each enable starts a new thread. Disabling or re-enabling quits the current polling looper.
	 */
	private void setPolling(boolean enabled) {
		// Clearing pollLooper before quitting the old one makes a task still running on the old
		// thread see a mismatch and end that thread.
		polling = enabled;
		Looper oldLooper = pollLooper;
		pollLooper = null;
		if (oldLooper != null) oldLooper.quit();

		DebugLog.logInfo( "readLinuxUsbInfo(" + enabled + ")"	);
		
		if (!enabled)  return;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DebugLog.logInfo( "readLinuxUsbInfo thread start"	);
					Looper.prepare();
					pollLooper = Looper.myLooper();
					Handler _handler = new Handler();          
	                _handler.post(pollTask);
	                Looper.loop();
                    DebugLog.logInfo("readLinuxUsbInfo thread end");
				}catch( Exception ec ) {
					ec.printStackTrace();
				}
			}
		}).start();
	}
	
	
	private boolean hasOhaDevice() {
		
		boolean result = false;

		HashMap<String, UsbDevice> list = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator =  list.values().iterator();
		
		while(deviceIterator.hasNext()) {
			
			UsbDevice device = deviceIterator.next();
			
			// Decimal 8949 and 29032 are the same IDs as the hex strings 22f5 and 7168 compared in
			// scanUsbDirectory.
			if( device.getVendorId() == 8949 && device.getProductId() == 29032) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * -1 means no baseline yet; start resets it so the first scan only records the count.
	 */
	private int previousFileCount = -1;
	
	private boolean scanUsbDirectory() throws Exception {
		boolean result = false;
		
		File[] files = {};
		
		if(usbDirectory.exists() && usbDirectory.isDirectory() ) {
    		
    		files = usbDirectory.listFiles();
    		
    		if( files == null ) {
    			if( DEBUG )
    			showMessage("linux usb directory is null");
    			return result;
    		}
    		
    		if(previousFileCount < 0  ) {
    			previousFileCount = files.length;
    		}
    		
    	} else {

			if( DEBUG )
    		showMessage("Linux USB directory is not found!!");
    		
    		// pollTask catches this, logs it and keeps polling.
    		throw new Exception("Linux USB directory is not found");
    	}
		
   
		for(File f : files) {
			
			String fileName = f.getName();
			
			Matcher m = portPattern.matcher(fileName);
			
			if(m.matches()) {
				File productFile = new File(f, "idProduct");
				File vendorFile = new File(f, "idVendor");
				
				try {
					if( vendorFile.exists() && vendorFile.isFile() && productFile.exists() && productFile.isFile() ) {
						if( (readSysfsValue(vendorFile)).compareTo("22f5") == 0 &&
								(readSysfsValue(productFile)).compareTo("7168") == 0 ) {
							
							if( DEBUG )
							showMessage("Find OHA device in Linux!!");
							
							// Returns on the first match, before the entry count is updated below.
							return true;
						}
					} 					
				} catch (Exception e) {
					e.printStackTrace();
					
					if( DEBUG )
					showMessage("Linux file check fail!!(" + e.getMessage()+ ")");
				}				
				
			}
			
		}
		
		if(DEBUG)
		showMessage("Linux pre-fileNo=" + previousFileCount + ", current-fileNo=" + files.length);
		
		// Example: baseline 10, now 12 → baseline 12, wait 500 ms, relist; still 12 fires the
		// listener. If it is 13 by then nothing fires, and the next pass sees 13 > 12 and checks
		// again.
		if (files.length > previousFileCount )  {
			previousFileCount = files.length;
			
			//checking for device connection when file's count increased 
			Thread.sleep(500);
			if( usbDirectory.listFiles().length == previousFileCount) {
				listener.onDeviceFound();
			}
		}
		
		previousFileCount = files.length;
		
		return result;
	}
	
	/**
	 * Reads only the first 4 bytes, the four hex digits of a sysfs ID; a shorter read throws, and
	 * the caller catches that for this entry alone.
	 */
	private String readSysfsValue(File f) throws Exception {
		
		byte[] bytes = new byte[4];
		
		int readBytes;
		FileInputStream in = new FileInputStream(f);
		try {
			readBytes = in.read(bytes);
		} finally {
			in.close();
		}
		
		if(readBytes != 4) {
			throw new Exception("Error!! file:" + f.getName() + " length is incorrect(" + readBytes);
		}
		
		return new String(bytes);
		
	}
	private String lastMessage = "";
	/**
	 * The runnable reads lastMessage when it runs, so the toast shows whatever message was stored
	 * last by then.
	 */
	private void showMessage(String msg) {
		lastMessage = msg;
		handler.post(
	    		new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, lastMessage, Toast.LENGTH_SHORT).show();						
					}	    			
	    		}
	    );
	    
	}
	
	public void setListener(DeviceFoundListener _listener) {
		listener = _listener;
	}
	
	/**
	 * Each start spawns a new thread; setPolling quits any previous looper first.
	 */
	public void start() {
		previousFileCount = -1;
		setPolling(true);
	}
	
	public void stop() {
		setPolling(false);
	}
}
