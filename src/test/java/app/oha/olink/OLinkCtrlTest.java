/*
 * Exercises OLinkCtrl framing, checksum, retry and sub-device handling with device id 7 and an
 * interface whose sendPacket puts each outgoing frame on the sent queue. sendCmd does not return
 * until a matching reply arrives, so it runs on the single worker thread while the test feeds
 * replies through onRxBytes. Replies are built with HidUsbDevice.oLinkPacket(type, packet id,
 * data). nextFrame waits up to three seconds for the next frame and returns null on timeout;
 * tearDown destroys the link and interrupts the worker.
 */
package app.oha.olink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.usb.HidUsbDevice;

@RunWith(RobolectricTestRunner.class)
public class OLinkCtrlTest {
	/**
	 * Unbounded; frames come out in the order sendPacket received them.
	 */
	private final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private OLinkCtrl link;

	@Before
	public void setUp() {
		link = new OLinkCtrl(7, new OLinkInterface() {
			public void sendPacket(int deviceId, byte[] payload) {
				sent.add(payload);
			}

			public byte[] encodeCmd(byte cmdId, byte[] payload) {
				return null;
			}

			public void subDevPlugIn(int devId, String model, String url) {
			}

			public void subDevPlugOut(int devId) {
			}
		});
	}

	@After
	public void tearDown() {
		link.onDestroy();
		worker.shutdownNow();
	}

	private Future<byte[]> send(final byte[] payload) {
		return worker.submit(new Callable<byte[]>() {
			public byte[] call() throws Exception {
				return link.sendCmd(payload);
			}
		});
	}

	private byte[] nextFrame() throws InterruptedException {
		return sent.poll(3, TimeUnit.SECONDS);
	}

	@Test
	public void frameCarriesSizePacketIdAndChecksumAndTheMatchingReplyIsReturned() throws Exception {
		Future<byte[]> reply = send(new byte[]{0x01, 0x06});
		// size = payload length; checksum 0x10000 - 7, little-endian
		assertEquals("FFFE0200000106F9FF", HidUsbDevice.hex(nextFrame()));
		// Packet id 0 matches the id the first frame carried at index 4, so this reply completes
		// the command.
		link.onRxBytes(HidUsbDevice.oLinkPacket(0xFD, (byte) 0, "AB".getBytes()));
		assertArrayEquals("AB".getBytes(), reply.get(3, TimeUnit.SECONDS));
	}

	@Test
	public void replyWithBadChecksumIsDroppedAndTheCommandRetried() throws Exception {
		Future<byte[]> reply = send(new byte[]{0x01, 0x03});
		nextFrame();
		byte[] bad = HidUsbDevice.oLinkPacket(0xFD, (byte) 0, "AB".getBytes());
		// The second-to-last byte is the low byte of the little-endian checksum, so the reply no
		// longer matches its data.
		bad[bad.length - 2]++;
		link.onRxBytes(bad);
		byte[] retry = nextFrame();
		// The resent frame carries packet id 1 at index 4, and only a reply with that id completes
		// it.
		assertEquals(1, retry[4]);
		link.onRxBytes(HidUsbDevice.oLinkPacket(0xFD, (byte) 1, "CD".getBytes()));
		assertArrayEquals("CD".getBytes(), reply.get(3, TimeUnit.SECONDS));
	}

	@Test
	public void replyWhoseDataSumsToZeroPassesTheChecksum() throws Exception {
		Future<byte[]> reply = send(new byte[]{0x01, 0x06});
		nextFrame();
		// Data that sums to 0 gives a checksum of 0x10000 - 0, whose low sixteen bits are zero.
		link.onRxBytes(HidUsbDevice.oLinkPacket(0xFD, (byte) 0, new byte[]{0, 0, 0}));
		assertArrayEquals(new byte[]{0, 0, 0}, reply.get(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void longPacketsCarryTheInvertedSize() throws Exception {
		byte[] payload = new byte[40];
		Arrays.fill(payload, (byte) 1);
		Future<byte[]> reply = send(payload);
		byte[] frame = nextFrame();
		// For a 40-byte payload, index 2 holds the size, index 4 holds ~40 (0xD7) and index 5
		// holds 0xFF, where a two-byte payload has its packet id at index 4.
		assertEquals(40, frame[2]);
		assertEquals((byte) ~40, frame[4]);
		assertEquals((byte) 0xFF, frame[5]);
		byte[] data = "http://www.vendor.example/OHA/oMass\0".getBytes();
		byte[] packet = HidUsbDevice.oLinkPacket(0xFD, (byte) 0, data);
		// delivered in 8-byte interrupt reports
		for (int i = 0; i < packet.length; i += 8) {
			// Math.min keeps the last chunk short, so the link must join partial reports into one
			// packet before checking it.
			link.onRxBytes(Arrays.copyOfRange(packet, i, Math.min(packet.length, i + 8)));
		}
		assertArrayEquals(data, reply.get(3, TimeUnit.SECONDS));
	}

	@Test
	public void statusReplyReturnsOnlyForCode35() throws Exception {
		Future<byte[]> reply = send(new byte[]{0x02});
		nextFrame();
		// A status reply with code 0x36 does not complete the command; after 200 ms the future is
		// still pending.
		link.onRxBytes(HidUsbDevice.oLinkPacket(0xFA, (byte) 0, new byte[]{0x36}));
		Thread.sleep(200);
		assertEquals(false, reply.isDone());
		// with nothing more from the device the command is sent again once its second is up
		byte[] retry = nextFrame();
		assertEquals(1, retry[4]);
		link.onRxBytes(HidUsbDevice.oLinkPacket(0xFA, (byte) 1, new byte[]{0x35}));
		assertArrayEquals(new byte[]{0x35}, reply.get(3, TimeUnit.SECONDS));
	}

	@Test
	public void unknownSubDeviceModelEndsTheCheckAndALaterPlugInIsSeen() throws Exception {
		// A one-element array lets the anonymous interface read the model the test changes later.
		final String[] model = {"&oFoo:1"};
		final LinkedBlockingQueue<String> plugged = new LinkedBlockingQueue<String>();
		// The link built in setUp is destroyed before it is replaced, so only one link is running.
		link.onDestroy();
		link = new OLinkCtrl(7, new OLinkInterface() {
			public void sendPacket(int deviceId, final byte[] frame) {
				sent.add(frame);
				// A frame with 0x06 at index 6 is answered with the model text and any other with
				// a URL; the reply echoes frame[4] as its packet id and ends the text with a zero
				// byte.
				final String text = frame[6] == 0x06 ? model[0] : "http://sub.example/oMass";
				// the device answers after the command has started waiting
				worker.submit(() -> {
					Thread.sleep(20);
					link.onRxBytes(HidUsbDevice.oLinkPacket(0xFD, frame[4], (text + "\0").getBytes()));
					return null;
				});
			}

			public byte[] encodeCmd(byte cmdId, byte[] payload) {
				// cmdId lands at index 5 and payload[0] at index 6 of the frame, which is the byte
				// sendPacket checks.
				return new byte[]{cmdId, payload[0]};
			}

			public void subDevPlugIn(int devId, String name, String url) {
				plugged.add(name);
			}

			public void subDevPlugOut(int devId) {
			}
		});
		// A 0xFC packet starts the sub-device check without any command from the test.
		link.onRxBytes(HidUsbDevice.oLinkPacket(0xFC, (byte) 10, new byte[0]));
		Thread.sleep(1000);
		// After one second exactly eight frames have gone out for the unknown model and no plug-in
		// has been reported.
		assertEquals(8, sent.size());
		model[0] = "&oMass:1";
		// A new 0xFC packet with a different id starts the check again, and the known model is
		// reported through subDevPlugIn.
		link.onRxBytes(HidUsbDevice.oLinkPacket(0xFC, (byte) 20, new byte[0]));
		assertEquals("&oMass:1", plugged.poll(3, TimeUnit.SECONDS));
	}
}
