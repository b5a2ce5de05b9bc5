/*
 * Drives a framed request-and-reply link to a device and tracks whether a sub-device is attached
 * to it. sendCmd wraps each command in a header, size, packet id and 16-bit checksum, hands it to
 * the OLinkInterface, then waits on syncLock. Meanwhile onRxBytes, fed by the caller's receive
 * path, parses incoming bytes with three byte-at-a-time state machines and queues checked packets
 * for sendCmd. Connection-control packets instead start recvCtrlPkt on its own thread, which
 * probes model and URL through sendCmd and reports plug-in. A background thread reports plug-out
 * once no bytes have arrived for over two seconds, and onDestroy stops it.
 */
package app.oha.olink;

import android.os.Bundle;
import android.os.Looper;

import app.bluetooth.control.OhaApi;
import com.syvimex.oha_api.API.Defaults;
import com.syvimex.oha_api.utility.BaseTask;
import com.syvimex.oha_api.utility.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OLinkCtrl
{
    /**
     * When true, buildPacket emits the payload as hex ASCII with no framing, sendCmd returns the
     * single byte 0x35 right after sending, and the polling task reports a plug-in with empty
     * model and URL.
     */
    public static final boolean simulated = false;

    OLinkInterface intf = null;
    /**
     * Chosen from the second header byte in onRxBytes; it decides whether a finished packet is
     * queued for sendCmd or handed to recvCtrlPkt.
     */
    private int rxHeaderType = 1;			//1-Data, 2-Status, 3-Conn Ctrl
    /**
     * Reset to -1 before each send attempt. onRxBytes sets 0 after a good checksum, 2 when an
     * inverted size byte mismatches and 3 when a checksum byte mismatches; the polling task acts
     * on the value 4.
     */
    private int ctrlState = -1;
    /**
     * Set when a plug-in is reported and cleared when a plug-out is reported; read by recvCtrlPkt,
     * the polling task and the timeout thread.
     */
    private boolean subDevPlugged = false;
    /**
     * Packets with good checksums, other than connection-control ones, appended by onRxBytes and
     * drained in order by sendCmd while it waits.
     */
    private ArrayList<Bundle> rxPackets;
    /**
     * Model names recvCtrlPkt accepts after a leading '&', compared against the text up to the
     * first ':'.
     */
    private String[] knownSubDevs = new String[]{"oMass","oUART","oPower"};
    /**
     * Two-byte command: element 0 goes to encodeCmd as the command id and element 1 as a one-byte
     * payload; urlReadCmd is used the same way.
     */
    private byte[] modelReadCmd = OhaApi.INFO_CODES;
    private byte[] urlReadCmd = OhaApi.URL_CODES;

    /**
     * Passed to every OLinkInterface call as the link's identifier.
     */
    private int deviceId = -1;
    /**
     * Counter behind each command's packet id; sendCmd shifts it left by three bits, so ids repeat
     * every 32 commands.
     */
    private byte packetId;
    /**
     * Set by the header machine when a known second header byte arrives, and consumed by the size
     * machine in that same byte's iteration.
     */
    private boolean headerSeen = false;
    /**
     * Set once the size bytes, and for sizes above 32 their inverted copies, are accepted; it
     * tells the data machine to expect the packet id next.
     */
    private boolean sizeOk = false;
    private String lastModel = "";

    // state machine
    private int rxHeaderState = -1;
    /**
     * -1 idle, 0 expects the size low byte, 1 the size high byte, 2 and 3 the inverted low and
     * high bytes sent only for sizes above 32.
     */
    private int rxSizeState = -1;
    /**
     * -1 idle, 3 expects the packet id, 0 collects payload, 1 and 2 check the checksum low and
     * high bytes.
     */
    private int rxDataState = -1;

    // size & data
    private int rxSize = 0;
    private int packetSize = 0;
    /**
     * Expected checksum of the payload being received, computed once all packetSize bytes are in.
     */
    private int checksum = 0;

    // rx data
    private byte[] rxData;
    private byte rxPktId;
    private ByteArrayOutputStream rxBuffer;

    /**
     * Set by the one-second timer thread under syncLock, so the waiting sendCmd can tell a timeout
     * wake-up from a packet notification.
     */
    private boolean timedOut = false;
    private boolean pollStopped = false;
    /**
     * Counts consecutive timed-out attempts within one sendCmd; the third aborts the command.
     */
    private int timeoutCount = 0;
    private boolean pollingDisabled = true;

    private ArrayList<byte[]> txQueue;
    /**
     * Monitor that serializes the sending part of sendCmd and carries its wait/notify handshake
     * with onRxBytes and the timer thread.
     */
    private Object syncLock;
    private Thread pollingThread;
    /**
     * Guards recvCtrlPkt so that, while one plug check is probing, later control packets only
     * update lastState.
     */
    private boolean inPlugCheck = false;
    /**
     * Last counter value from a connection-control packet, compared with the next one in
     * recvCtrlPkt.
     */
    private int lastState = 0;
    /**
     * Set after a jump of more than 3 while a sub-device is plugged; a second such jump then
     * triggers a new probe.
     */
    private boolean pendingCheck = false;
    /**
     * Time of the latest onRxBytes call; the timeout thread reports plug-out when it is more than
     * 2000 ms old.
     */
    private long lastRxTime = -1;
    private Thread timeoutThread = null;
    /**
     * Ends the timeout thread's loop; set by onDestroy.
     */
    private boolean destroyed = false;

    /**
     * Starts the timeout thread at once, and the polling thread only when pollingDisabled is
     * false; all receive state machines begin idle at -1.
     */
    public OLinkCtrl(int devId, OLinkInterface _intf)
    {
        DebugLog.logInfo("OLinkCtrl conductor, deviceId=" + devId);
        deviceId = devId;
        intf = _intf;
        rxBuffer = new ByteArrayOutputStream();
        syncLock = new Object();
        txQueue = new ArrayList<byte[]>();
        if(!pollingDisabled)
        {
            pollingThread = new Thread(pollingTask);
            pollingThread.start();
        }
        rxPackets = new ArrayList<Bundle>();
        packetId = 0;

        rxHeaderState = -1;
        rxSizeState = -1;
        rxDataState = -1;

        headerSeen = false;
        sizeOk = false;

        startTimeoutThread();
    }


    /**
     * Uppercase hex with two digits per byte, used for log text; null gives an empty string.
     */
    private static String toHex(byte[] data)
    {
        if (data == null) return "";
        StringBuffer hex = new StringBuffer(data.length * 2);
        for (int i=0; i<data.length; i++)
            appendHex(hex, data[i]);
        return hex.toString();
    }

    /**
     * Turns each byte into two lowercase ASCII hex digits, padding with a leading zero, so 0x0A
     * becomes the characters '0' and 'a'; this is the simulated packet format.
     */
    private byte[] toHexAscii(byte[] buffer) throws IOException
    {
        byte[] writeBuffer = new byte[]{};
        ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
        for(int i=0; i<buffer.length; i++)
        {
            String temp = Integer.toHexString((int)buffer[i]&0x0FF);
            if(temp.length() == 1) temp = "0" + temp;
            byteBuf.write(temp.getBytes());
        }
        byteBuf.write(writeBuffer);
        byte[] txBuffer = byteBuf.toByteArray();
        byteBuf.close();

        return txBuffer;
    }

    /**
     * The & 0xF after the shift masks off sign extension, so a negative byte such as 0xA5 still
     * yields 'A' then '5'.
     */
    private static void appendHex(StringBuffer s, byte b)
    {
        String digits = "0123456789ABCDEF";
        s.append(digits.charAt((b >> 4) & 0xF));
        s.append(digits.charAt(b & 0xF));
    }

    /**
     * Sums bytes as unsigned values modulo 0x10000 and returns the 16-bit two's complement, so sum
     * plus checksum is 0 modulo 0x10000. For {0x01, 0x02} the sum is 3 and the result 0xFFFD; an
     * empty buffer gives 0, the same value onRxBytes uses for zero-length packets.
     */
    private int computeChecksum(byte[] buf)
    {
        int sum = 0;
        for (int i=0; i<buf.length; i++)
            sum = (sum + (buf[i]&0xFF)) & 0xFFFF;
        return (0x10000 - sum) & 0xFFFF;
    }

    /**
     * Frames a payload as FF FE, size low, size high, the inverted size bytes only when the size
     * exceeds 32, the packet id, the payload, then checksum low and high. A 40-byte payload gets
     * size bytes 28 00 followed by D7 FF, while a 2-byte payload gets no inverted pair. onRxBytes
     * applies the same 32-byte threshold.
     */
    private byte[] buildPacket(byte[] payload, byte packetId) throws IOException
    {
        byte h0 = (byte) 0xff;
        byte h1 = (byte) 0xfe;
        int payloadSize = payload.length;
        byte sizeL = (byte) (payloadSize&0x0ff);
        byte sizeH = (byte) (payloadSize>>8);
        int checksumH = computeChecksum(payload);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(new byte[]{});

        if (simulated)
        {
            try
            {
                buffer.write(toHexAscii(payload));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {

            buffer.write(h0);
            buffer.write(h1);
            buffer.write(sizeL);
            buffer.write(sizeH);
            if(payloadSize > 32)
            {
                // ~ on a byte yields an int, and ByteArrayOutputStream.write(int) keeps only its
                // low eight bits, so each inverted value is written as one byte.
                buffer.write(~sizeL);
                buffer.write(~sizeH);
            }
            buffer.write(packetId);
            buffer.write(payload);
            // Low byte first; the checksum never exceeds 0xFFFF, so the shift leaves exactly the
            // high byte.
            buffer.write(checksumH&0xFF);
            buffer.write(checksumH >> 8);
        }
        byte[] bytesToSend = buffer.toByteArray();
        buffer.close();

        return bytesToSend;
    }

    /**
     * Lets the OLinkInterface encode command and payload, then sends the result through sendCmd
     * and returns the reply data, blocking as sendCmd does.
     */
    private byte[] transact(byte cmd, byte[] payload) throws IOException
    {
        byte[] cmdPkt = intf.encodeCmd(cmd, payload);
        return sendCmd(cmdPkt);
    }

    /**
     * Handles a connection-control packet whose value is treated as a counter that wraps at 64. A
     * probe runs when no sub-device is marked plugged, or when two successive packets each jump by
     * more than 3 from the last accepted value; a single large jump is only held as pending. The
     * probe reads model and URL through transact and, once both pass, marks the sub-device plugged
     * and calls subDevPlugIn. Failures, including more than 8 reads in total, are logged and leave
     * the plugged flag unchanged.
     */
    private void recvCtrlPkt(int swVal)
    {
        DebugLog.logInfo("" + swVal + "" + lastState);
        int state = swVal;
        int prevState = lastState;
        // lastState is updated before the inPlugCheck guard, so packets arriving during a probe
        // still move the reference value.
        lastState = state;

        // Each control packet runs on its own thread, so this flag keeps a second probe from
        // starting while one is in progress.
        if(inPlugCheck) return;
        inPlugCheck = true;

        try
        {
            int absDiff;
            // Wrap-around distance modulo 64: prevState 62 and state 1 give 1 + 64 - 62 = 3, which
            // counts as a small step.
            if (state < prevState)
                absDiff = Math.abs(state + 64 - prevState);
            else
                absDiff = Math.abs(state - prevState);
            DebugLog.logInfo("" + absDiff);
            // A probe runs if nothing is plugged, or on a large jump that follows an earlier
            // pending large jump.
            if(!subDevPlugged || (absDiff > 3 && pendingCheck))
            {
                boolean modelOK = false;
                boolean urlOK = false;
                String model = null, URL = null;
                pendingCheck = false;
                // One counter covers model and URL reads together, so at most 8 requests are made
                // before giving up.
                int reads = 0;

                while(!modelOK || !urlOK)
                {
                    while(!modelOK)
                    {
                        if(++reads > 8)
                            throw new IOException("OLinkCtrl.recvCtrlPkt: no known sub-device answers");
                        byte[] respBytes = transact(modelReadCmd[0], new byte[]{modelReadCmd[1]});
                        String response = new String(respBytes);
                        // Truncates at the first NUL so any padding after the text is ignored.
                        if(response.indexOf(0) >= 0)
                            response = response.substring(0, response.indexOf(0));
                        DebugLog.logInfo("" + response + ", HEX:" + toHex(respBytes));
                        // A reply such as "&oMass:..." is accepted only if the text between '&'
                        // and the first ':' is a known name. A reply without '&' is accepted when
                        // it has at least 3 characters; anything else is read again.
                        if (response.startsWith("&"))
                        {
                            String[] chunks = response.split(":");
                            String strongPart = chunks[0].substring(1);
                            for (int i = 0; i < knownSubDevs.length; i++) {
                                if (strongPart.compareTo(knownSubDevs[i]) == 0) {
                                    modelOK = true;
                                    break;
                                }
                            }
                        } else if (!response.contains("&") && response.length() >= 3){
                            modelOK = true;
                        }
                        model = response;
                    }

                    urlOK = false;
                    while(!urlOK)
                    {
                        if(++reads > 8)
                            throw new IOException("OLinkCtrl.recvCtrlPkt: no known sub-device answers");
                        byte[] respBytes = transact(urlReadCmd[0], new byte[]{urlReadCmd[1]});
                        String response = new String(respBytes);
                        if(response.indexOf(0) >= 0)
                            response = response.substring(0, response.indexOf(0));
                        DebugLog.logInfo("" + response + ", HEX:" + toHex(respBytes));

                        URL = response;

                        // An empty URL is accepted only for '&' models; for other models it clears
                        // modelOK so the outer loop reads the model again. A non-empty reply not
                        // starting with "http" is read again.
                        if(response.length() == 0)
                        {
                            if(model.startsWith("&"))
                            {
                                urlOK = true;
                            }
                            else
                            {
                                modelOK = false;
                                urlOK = false;
                            }
                        }
                        else
                        if(response.startsWith("http"))
                            urlOK = true;
                    }
                }

                try
                {
                    // Marked plugged before the callback, so the flag stays set even if
                    // subDevPlugIn throws.
                    subDevPlugged = true;
                    DebugLog.logInfo("OLinkCtrl.recvCtrlPkt, intf.subDevPlugIn(" + deviceId + ", " + model + ", " + URL + ")");
                    intf.subDevPlugIn(deviceId, model, URL);
                    DebugLog.logInfo("OLinkCtrl.recvCtrlPkt, intf.subDevPlugIn(" + deviceId + ", " + model + ", " + URL + "");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if(absDiff > 3)
            {
                // Restores the previous value so the next packet is measured against the last
                // accepted state rather than this jump.
                lastState = prevState;
                pendingCheck = true;
            }
            else
            {
                // A small step cancels any pending check.
                pendingCheck = false;
            }

            DebugLog.logInfo("");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            DebugLog.logError("" + e.getMessage() + ")");
        }
        // Cleared on every normal and exception path, since all Exceptions above are caught.
        inPlugCheck = false;
    }
    /**
     * Detects the sub-device by polling. After three empty packets it asks for the model once a
     * second and, when nothing is plugged or the model text changed, reads the URL and reports a
     * plug-in. It runs until onDestroy sets pollStopped.
     */
    private Runnable pollingTask = new Runnable()
    {
        public void run()
        {
            pollStopped = false;
            DebugLog.logInfo("OLinkCtrl.pollingRunnable start");

            try
            {
                intf.sendPacket(deviceId, new byte[]{});
                intf.sendPacket(deviceId, new byte[]{});
                intf.sendPacket(deviceId, new byte[]{});
                if(OLinkCtrl.simulated)
                {
                    intf.subDevPlugIn(deviceId, "", "");
                    subDevPlugged = true;
                    return;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            while(!pollStopped)
            {
                DebugLog.logInfo("OLinkCtrl.pollingRunnable Loop start");

                try
                {
                    byte[] respBytes = transact(modelReadCmd[0], new byte[]{modelReadCmd[1]});
                    String model = new String(respBytes);
                    if(model.indexOf(0) > 0)
                        model = model.substring(0, model.indexOf(0));
                    DebugLog.logInfo("OLinkCtrl.pollingRunnable, read model=" + model + ", HEX:" + toHex(respBytes));
                    if(!subDevPlugged || model.compareTo(lastModel) != 0)
                    {
                        lastModel = model;
                        respBytes = transact(urlReadCmd[0], new byte[]{urlReadCmd[1]});
                        String URL = new String(respBytes);
                        if(URL.indexOf(0) > 0)
                            URL = URL.substring(0, URL.indexOf(0));
                        subDevPlugged = true;
                        DebugLog.logInfo("OLinkCtrl.pollingRunnable, read URL=" + URL + ", HEX:" + toHex(respBytes));
                        intf.subDevPlugIn(deviceId, model, URL);
                        DebugLog.logInfo("OLinkCtrl.pollingRunnable, intf.subDevPlugIn(" + deviceId + ", " + model + ", " + URL + ")");
                    }
                    DebugLog.logInfo("OLinkCtrl.pollingRunnable Loop tail");
                }
                catch(Exception e)
                {
                    e.printStackTrace();

                    // On a failed read, a plug-out is reported only when ctrlState is 4 and a
                    // sub-device is marked plugged.
                    if(ctrlState == 4)
                    {
                        if(subDevPlugged)
                        {
                            try
                            {
                                DebugLog.logInfo("OLinkCtrl.pollingRunnable, intf.subDevPlugOut(" + deviceId + ")");
                                intf.subDevPlugOut(deviceId);
                                subDevPlugged = false;
                            }
                            catch (Exception e2)
                            {
                                e2.printStackTrace();
                            }
                        }
                    }
                }

                try
                {
                    // One-second pause between polls, taken after failures as well.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

            }
            DebugLog.logInfo("OLinkCtrl.pollingRunnable quit");
        }
    };

    /**
     * Every 500 ms, reports plug-out if a sub-device is marked plugged and no bytes reached
     * onRxBytes for more than 2000 ms. The flag is cleared only after subDevPlugOut returns, so a
     * throwing callback leaves it set and the report repeats on the next pass.
     */
    private void startTimeoutThread()
    {
        DebugLog.logInfo("runCheckTimeout() loop start");
        timeoutThread = new Thread(new Runnable()
        {
            public void run()
            {
                while(!destroyed)
                {
                    long now = System.currentTimeMillis();
                    if (subDevPlugged && (now - lastRxTime) > 2000)
                    {
                        try {
                            DebugLog.logInfo("recvCtrlPkt.ctrlPktTimer Timeout, intf.subDevPlugOut(" + deviceId + ")");
                            intf.subDevPlugOut(deviceId);
                            subDevPlugged = false;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }

                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }


                DebugLog.logInfo("runCheckTimeout() loop stop!!");
            }
        });
        timeoutThread.start();
    }

    /////////////////////////////////////////////////////
    //Interface to outside
    /////////////////////////////////////////////////////
    public byte[] sendCmd(final byte[] payload) throws IOException
    {
        // Sends one command and blocks until a matching reply arrives. Each of up to 8 attempts
        // reframes the payload with a packet id whose low three bits are the attempt number, sends
        // it and waits on syncLock while a one-second timer runs. A data packet with that id
        // returns its payload, a status packet returns only when its first byte is 0x35, and other
        // ids are discarded. Three consecutive timeouts or eight failed attempts raise an
        // exception, which is rethrown unchanged.
        long tBegin = 0, tEnd = 0;
        String cmdAscii = null;
        if (Defaults.debugLog)
        {
            cmdAscii = toHex(payload);
            tBegin = System.currentTimeMillis();
            DebugLog.logInfo("sendOLinkCmd start(" + cmdAscii + "), main thread? =" + (Looper.getMainLooper() == Looper.myLooper()));
        }

        DebugLog.logInfo("OLinkCtrl.sendOLinkCmd before sync(" + cmdAscii + ")");
        synchronized(syncLock)
        {
            // Every call adds and removes its entry without releasing the lock in between, so
            // get(0) below returns this payload.
            txQueue.add(payload);
            try
            {
                DebugLog.logInfo("OLinkCtrl.sendOLinkCmd sync start(" + cmdAscii + ")");

                // packetId 5 gives 0x28, and attempt 2 of that command uses 0x2A; the & 0xFF makes
                // packetId 32 wrap back to 0.
                byte _packetID = (byte) ((packetId << 3) & 0x0FF);
                DebugLog.logInfo("OLinkCtrl.sendOLinkCmd, _packetID=0x" + Integer.toHexString(_packetID));
                packetId++;

                byte[] packet = txQueue.get(0);
                txQueue.remove(0);
                // Discards any partially collected payload from an earlier exchange.
                rxBuffer.reset();

                int tryTimes = 8;
                timeoutCount = 0;
                for(int i=0; i<tryTimes; i++)
                {
                    byte[] txBuffer;

                    DebugLog.logInfo("OLinkCtrl.sendOLinkCmd(" + cmdAscii + "), retry(" + i + ")");

                    // Attempt i (0 to 7) fills the three low bits, so a late reply to an earlier
                    // attempt carries a different id and is skipped below.
                    byte packetID = (byte)((_packetID&0xff) + i);
                    txBuffer = buildPacket(packet, packetID);

                    intf.sendPacket(deviceId, txBuffer);

                    if (simulated)
                        return new byte[]{(byte) 0x35};


                    ctrlState = -1;
                    timedOut = false;

                    // A fresh timer per attempt sets timedOut and wakes the waiter after one
                    // second. If a reply arrives first, interrupt() ends its sleep and it returns
                    // without setting the flag.
                    Thread timerThread = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                DebugLog.logInfo("OLinkCtrl.sendOLinkCmd, Before sleep");
                                Thread.sleep(1000);
                                DebugLog.logInfo("OLinkCtrl.sendOLinkCmd, After sleep");
                                synchronized(syncLock)
                                {
                                    DebugLog.logInfo("OLinkCtrl.sendOLinkCmd, syncObj.notify()==> Time out");
                                    timedOut = true;
                                    syncLock.notify();
                                }
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    timerThread.start();

                    try
                    {
                        //keep waiting until a matching response arrives or the timer fires
                        while(true)
                        {
                            if(Defaults.debugLog)
                                tEnd = System.currentTimeMillis();
                            if(Defaults.debugLog)
                                DebugLog.logInfo("OLinkCtrl.sendOLinkCmd, syncObj.wait() before, t=" + (tEnd-tBegin));
                            // wait() releases syncLock so onRxBytes and the timer can acquire it
                            // to notify. A notify from a size or checksum error finds no queued
                            // packet, and the loop simply waits again.
                            syncLock.wait();
                            if(Defaults.debugLog)
                                DebugLog.logInfo("OLinkCtrl.sendOLinkCmd, syncObj.wait() after, t=" + (System.currentTimeMillis()-tEnd));

                            if(timedOut)
                            {
                                throw new Exception("OLinkCtrl.sendOLinkCmd timeout");
                            }

                            // Drains every queued packet; ids not matching this attempt are
                            // dropped, not kept for later.
                            while(rxPackets.size() > 0)
                            {
                                Bundle rxPacketBundle = rxPackets.get(0);
                                rxPackets.remove(0);
                                // onRxBytes stores the packet id under the empty-string key.
                                byte _readPktID = rxPacketBundle.getByte("");
                                DebugLog.logInfo("OLinkCtrl.sendOLinkCmd, _readPktID=" + _readPktID + ", _packetID=" + packetID);
                                if(_readPktID == packetID)
                                {
                                    DebugLog.logInfo("Packet ID match!!");
                                }
                                else
                                {
                                    continue;
                                }

                                int hType = rxPacketBundle.getInt("HTYPE");
                                if(hType == 1)
                                {
                                    DebugLog.logInfo("OLinkCtrl.sendOLinkCmd sync quit(normal):" + cmdAscii);
                                    timerThread.interrupt();
                                    return rxPacketBundle.getByteArray("DATA");
                                }
                                else if(hType == 2)
                                {
                                    byte[] statusRet = rxPacketBundle.getByteArray("DATA");
                                    // Status 0x35 counts as a reply; any other status code is
                                    // logged and waiting continues.
                                    if(statusRet[0] == (byte)0x35)
                                    {
                                        timerThread.interrupt();
                                        return statusRet;
                                    }
                                    else
                                        DebugLog.logInfo("Get Header Status, Code=" + toHex(rxPacketBundle.getByteArray("DATA")));
                                }
                            }
                        }
                    }
                    catch(Exception e2)
                    {
                        // Only timeouts count toward the limit of three; any other failure resets
                        // the count.
                        if(timedOut)
                        {
                            timeoutCount++;
                            if (timeoutCount == 3)
                            {
                                throw new Exception("Continuous time out fail!!");
                            }
                        }
                        else
                        {
                            timeoutCount = 0;
                        }
                        e2.printStackTrace();

                        // After attempts 2 and 5, the link gets an extra one-second pause before
                        // the next send.
                        if((i%3) == 2)
                        {
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Reached after eight attempts, none of which returned.
                throw new Exception("No response for RX(retry timeout)");
            }
            catch (Exception e)
            {
                DebugLog.logInfo("OLinkCtrl.sendOLinkCmd sync quit(exception):" + cmdAscii);
                // Goes through rethrowUnchecked so the exception object, checked or not, leaves
                // sendCmd as it is.
                throw rethrowUnchecked(e);
            }
        }
    }

    /**
     * Feeds received bytes, in any chunking, through three state machines that run in order for
     * each byte: header, then size, then data. A later machine reads flags that earlier ones set
     * for the same byte. So the byte completing the header makes the size machine expect the size
     * low byte next, and the byte completing the size makes the data machine expect the packet id
     * next. Packets with a matching checksum are queued for sendCmd or, for connection-control
     * headers, handed to recvCtrlPkt on a new thread.
     */
    public void onRxBytes(byte[] rxBytes)
    {
        DebugLog.logInfo("" + toHex(rxBytes) + ")");
        // Any received bytes, even unparseable ones, keep the timeout thread from reporting
        // plug-out.
        lastRxTime = System.currentTimeMillis();

        for(int i=0; i<rxBytes.length; )
        {
            int intRxData = rxBytes[i]&0x0ff;

            DebugLog.logInfo("OLinkCtrl.inputRX Loop, i=" + i + ", Data=0x" + Integer.toHexString(intRxData) + ", rxHeaderState=" + rxHeaderState + ", rxSizeState=" + rxSizeState + ", rxDataState=" + rxDataState);
            i++;

            switch(rxHeaderState)
            {
                case -1://header state unknown
                {
                    //first byte of packet header
                    if(intRxData == 0xff)
                    {
                        rxHeaderState = 0;
                    }
                }
                break;

                case 0://check header second byte
                {
                    //a repeated first byte keeps waiting for the second one
                    if(intRxData == 0xff)
                    {
                        rxHeaderState = 0;
                    }
                    else
                    {
                        //check second byte header and change to proper state
                        switch(intRxData)
                        {
                            // Second header bytes: FD data, FA status, FC connection control; any
                            // other value falls back to waiting for FF.
                            case 0xfd:
                                DebugLog.logInfo("Find Data Header");
                                rxHeaderType = 1;
                                headerSeen = true;
                                break;
                            case 0xfa:
                                DebugLog.logInfo("Find Status Header");
                                rxHeaderType = 2;
                                headerSeen = true;
                                break;
                            case 0xfc:
                                DebugLog.logInfo("Find Connection control Header");
                                rxHeaderType = 3;
                                headerSeen = true;
                                break;
                        }
                        rxHeaderState = -1;
                    }
                }
                break;

                default://revert to unknown state
                    rxHeaderState = -1;
                    break;
            }

            switch(rxSizeState)
            {
                // While idle, rxSize is zeroed on each byte until a header is seen.
                case -1:
                {
                    if(headerSeen)
                    {
                        rxSizeState = 0;
                        headerSeen = false;
                    }
                    rxSize = 0;
                }
                break;

                case 0:
                {
                    //value for size L
                    rxSize = intRxData&0xff;

                    //next think to do is get the size value
                    rxSizeState = 1;
                }
                break;

                case 1:
                {
                    // Little-endian: bytes 28 00 give 40, which is above 32, so the inverted pair
                    // D7 FF must follow.
                    rxSize += intRxData*256;

                    if(rxSize > 32)
                        rxSizeState = 2;
                    else
                    {
                        rxSizeState = -1;
                        sizeOk = true;
                    }
                }
                break;

                case 2:
                {
                    // The check bytes are the one's complement of the size, matching buildPacket;
                    // a mismatch wakes sendCmd with ctrlState 2 and returns to idle.
                    int packetSizeCheckL = (~rxSize)&0xff;
                    DebugLog.logInfo("packetSizeCheckL=" + Integer.toHexString(packetSizeCheckL));
                    if(intRxData == packetSizeCheckL)
                        rxSizeState = 3;
                    else
                    {
                        synchronized(syncLock)
                        {
                            ctrlState = 2;
                            syncLock.notify();
                        }
                        rxSizeState = -1;
                    }
                }
                break;

                case 3:
                {
                    int packetSizeCheckH = (~(rxSize>>8))&0xff;
                    DebugLog.logInfo("packetSizeCheckH=" + Integer.toHexString(packetSizeCheckH));
                    if(intRxData == packetSizeCheckH)
                        sizeOk = true;
                    else
                    {
                        synchronized(syncLock)
                        {
                            ctrlState = 2;
                            syncLock.notify();
                        }
                    }
                    rxSizeState = -1;
                }
                break;

                default://go back to idle state
                    rxSizeState = -1;
                    break;
            }

            // packetSize keeps the size, because rxSize is cleared again while the size machine
            // idles.
            if(sizeOk)
            {
                packetSize = rxSize;
                DebugLog.logInfo("Size ok=" + packetSize);
                rxDataState = -1;
            }

            switch(rxDataState)
            {
                case -1:
                    if(sizeOk)
                    {
                        // The next byte is read as the packet id; the old buffer is replaced so
                        // leftovers from an aborted packet are dropped.
                        rxDataState = 3;
                        try
                        {
                            rxBuffer.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        rxBuffer = new ByteArrayOutputStream();
                        sizeOk = false;
                    }
                    break;

                case 3:
                     {
                        rxPktId = (byte)intRxData;
                        // Zero-length packets skip collection and go straight to the checksum,
                        // with 0 as the expected value.
                        if(packetSize == 0)
                        {
                            rxData = new byte[]{};
                            checksum = 0;
                            rxDataState = 1;
                        }
                        else
                            rxDataState = 0;
                    }
                    break;

                case 0:
                    {
                        rxBuffer.write(intRxData);
                        // Collection ends when exactly packetSize bytes are buffered, and the
                        // checksum is then computed over them.
                        if(rxBuffer.size() == packetSize)
                        {
                            rxData = rxBuffer.toByteArray();
                            //compute packet checksum
                            checksum = computeChecksum(rxData);

                            DebugLog.logInfo("packetChkSum=" + Integer.toHexString(checksum));

                            try
                            {
                                rxBuffer.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            rxBuffer = new ByteArrayOutputStream();
                            rxDataState = 1;
                        }
                    }
                    break;

                case 1:
                    {
                        //to check first byte(L) of checksum
                        if(intRxData == (checksum&0xff))
                            rxDataState = 2;
                        else
                        {
                            DebugLog.logError("" + Integer.toHexString(intRxData) + ", checkSumL=" + Integer.toHexString(checksum&0xff));
                            synchronized(syncLock)
                            {
                                ctrlState = 3;
                                syncLock.notify();
                            }
                            rxDataState = -1;
                        }
                    }
                    break;

                case 2:
                    {
                        //to check second byte(H) of checksum
                        int checkSumH = checksum>>8;
                        if(intRxData == checkSumH)
                        {
                            {
                                ctrlState = 0;
                                DebugLog.logInfo("OLinkCtrl.inputRX, syncObj.notify()==> CheckSum OK");

                                // recvCtrlPkt runs on a new thread because it calls sendCmd, which
                                // waits for packets that only this parsing delivers; running it
                                // here would stall the thread feeding onRxBytes. The packet id is
                                // passed to the BaseTask constructor.
                                if(rxHeaderType == 3)
                                {
                                        final int _pktID = rxPktId&0xff;
                                        new Thread(new BaseTask(_pktID)
                                        {
                                            public void run()
                                            {
                                                recvCtrlPkt(level);
                                            }
                                        }).start();

                                }
                                else
                                {
                                    // Other packets are queued with the id under key "", payload
                                    // under "DATA" and header type under "HTYPE", then the waiting
                                    // sendCmd is notified.
                                    Bundle rxPktBundle = new Bundle();
                                    rxPktBundle.putByte("", rxPktId);
                                    rxPktBundle.putByteArray("DATA", rxData);
                                    rxPktBundle.putInt("HTYPE", rxHeaderType);
                                    rxPackets.add(rxPktBundle);
                                    synchronized(syncLock)
                                    {
                                        syncLock.notify();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A bad high checksum byte only records ctrlState 3; the packet is
                            // dropped and no notify is sent.
                            ctrlState = 3;
                            DebugLog.logError("" + Integer.toHexString(intRxData) + ", checkSumH=0x" + Integer.toHexString(checkSumH));
                        }
                        // Every outcome of the high-byte check returns the data machine to idle.
                        rxDataState = -1;
                    }
                    break;
                default:
                    rxDataState = -1;
            }
        }
    }

    /**
     * Reports the flag that plug-in reports set and plug-out reports clear.
     */
    public boolean isSubDevPlugged()
    {
        DebugLog.logInfo("" + subDevPlugged);
        return subDevPlugged;
    }

    /**
     * Closes the receive buffer, stops the polling thread if it was started, and ends the timeout
     * loop by interrupting its sleep and setting destroyed.
     */
    public void onDestroy()
    {
        DebugLog.logInfo("OLinkCtrl.onDestroy()");

        if(rxBuffer != null)
        {
            try
            {
                rxBuffer.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }

        if(!pollingDisabled)
        {
            pollStopped = true;
            pollingThread.interrupt();
        }

        timeoutThread.interrupt();
        destroyed = true;
    }

    // Lets checked exceptions pass out of sendCmd unchanged although it only declares IOException
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // At the sendCmd call site T is inferred as RuntimeException, so no throws clause is
        // required while the original exception object is thrown unchanged; the return type only
        // lets the caller write throw.
        throw (T) thrown;
    }
}
