/*
 * Handles camera command packets and answers them over a BLE sender. Raw packets are posted to a
 * single worker thread, then each one is parsed into a command type, a value and a body, and
 * handled by that type. Setting commands store their value and echo it back. Text commands append
 * to shared strings. Media commands answer from an in-memory list of five MovieFile items.
 * Thumbnails go out over a socket with a length prefix, followed by a BLE completion packet.
 * setSender must register the BLE sender and startWorker must run before any packet is posted.
 */
package app.camera.protocol;

import app.camera.HexUtils;
import app.camera.MovieFile;
import app.ble.CameraLink;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;

import com.zaldarix.application;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import com.zaldarix.R;



public abstract class CommandDispatcher {

	/**
	 * Chosen by sendTo: "BLE" goes to bleSender.onMetadata and "TCP" to tcpSender.onFrame; any
	 * other type string sends nothing.
	 */
	private static FrameListener tcpSender;
	private static FrameListener bleSender;

	public static boolean enabled = false;
	
	/**
	 * Last value received for each setting command; the plain number and its 0x10000 variant write
	 * the same field.
	 */
	private static int settingType0 	= 0,
			 settingType1 	= 0,
			 settingType2 	= 0,
			 settingType5 	= 0,
			 settingType9 	= 0,
			 settingType10 	= 0,
			 settingType11 	= 0,
			 settingType12 	= 0,
			 settingType13 	= 0,
			 settingType14 	= 0,
			 settingType16 	= 0,
			 settingType17 	= 0,
			 settingType18 	= 0,
			 settingType31 	= 0,
		     lastArg31 = 0;
	
	private static Socket socket;

	/**
	 * Commands 25 and 26 append to the first string and 27 and 28 to the second; nothing in this
	 * class clears them.
	 */
	public static String accumulatedText = "",
						 accumulatedTextAlt = "";
	
	public static String[] adslNames = {"ADSL", "ADSL1","ADSL2","ADSL3","ADSL4"};

	public static String[] adslPasswords = {"123", "123","123","123","123"};

    /**
     * Reported by buildDeviceInfo, one byte per address and mask octet and two bytes for the port.
     */
    public static int[] ipAddress = {127,0,0,1};
    public static int[] subnetMask = {255,255,255,255};
    public static int port = 8080;
    public static int extraA = 0;
	public static int extraB = 0;
	public static int extraC = 0;
	public static int extraD = 0;

    /**
     * Rebuilt by commands 33 and 65569 as a complete thumbnail packet, then written to the socket
     * by sendUploadData.
     */
    public static byte[] uploadData = null;

    /**
     * Filled once during class initialisation, so the application context must already be
     * available when the class is first touched; buildRandomThumbnail relies on it holding exactly
     * five items.
     */
    private static ArrayList	mediaItems = loadMediaItems();
    /**
     * Cursor for buildNextName, shared by commands 34 and 35.
     */
    private static int 			playIndex = 0;
	/**
	 * Set by command 37 and read by buildSelectedThumbnail on command 39, so 37 has to arrive
	 * first.
	 */
	private static String 		requestedName = "";

	/**
	 * Gates the socket sends for commands 33 and 39; it starts false.
	 */
	private static boolean pendingUpload = false;
	
	/**
	 * One looper thread, so posted packets are handled one at a time in arrival order.
	 */
	private static HandlerThread workerThread;
	private static Handler       workerHandler;  
	
	/**
	 * The header index is used as the command type and its size field as the value. For example,
	 * type 65541 is handled like 5: the value goes into settingType5 and an int packet for command
	 * 5 is sent back. Command 18 differs by form: plain 18 is answered with a raw command carrying
	 * no value, while 65554 echoes the value.
	 */
	private static void handlePacket(byte[] raw){	

		HexUtils header = CameraLink.parseHeader(raw);
		
		int 		type = header.getIndex(),  				
					value = header.getSize();
		ByteBuffer body = header.getBuffer();
		
		// Most commands arrive either as N or as N + 0x10000 and get the same reply.
		switch(type){

		case 0:
		case 65536:
			settingType0 = value;
			sendTo(CameraLink.buildIntPacket(0, value).array(), "BLE");
			break;
		case 1:
		case 65537:
			settingType1 = value;
			sendTo(CameraLink.buildIntPacket(1, value).array(), "BLE");
			break;
		case 2:
		case 65538:
			settingType2 = value;
			sendTo(CameraLink.buildIntPacket(2, value).array(), "BLE");
			break;
		case 5:
		case 65541:
			settingType5 = value;
			sendTo(CameraLink.buildIntPacket(5, value).array(), "BLE");
			break;
		case 9:
		case 65545:
			settingType9 = value;
			sendTo(CameraLink.buildIntPacket(9, value).array(), "BLE");
			break;
		case 10:
		case 65546:
			settingType10 = value;
			sendTo(CameraLink.buildIntPacket(10, value).array(), "BLE");
			break;
		case 11:
		case 65547:
			settingType11 = value;
			sendTo(CameraLink.buildIntPacket(11, value).array(), "BLE");
			break;
		case 12:
		case 65548:
			settingType12 = value;
			sendTo(CameraLink.buildIntPacket(12, value).array(), "BLE");
			break;
		case 13:
		case 65549:
			settingType13 = value;
			sendTo(CameraLink.buildIntPacket(13, value).array(), "BLE");
			break;
		case 14:
		case 65550:
			settingType14 = value;
			sendTo(CameraLink.buildIntPacket(14, value).array(), "BLE");
			break;
			
		case 16:
		case 65552:
			settingType16 = value;
			sendTo(CameraLink.buildIntPacket(16, value).array(), "BLE");
			break;
		case 17:
		case 65553:
			settingType17 = value;
			sendTo(CameraLink.buildIntPacket(17, value).array(), "BLE");
			break;
		case 18:
			settingType18 = value;
			sendTo(CameraLink.buildRawCommand(18).array(), "BLE");
			break;
		case 65554:
			settingType18 = value;
			sendTo(CameraLink.buildIntPacket(18, value).array(), "BLE");
			break;
			
		case 31:
		case 65567:
			settingType31 = value;
			// Command 31 is echoed through a flagged packet with the flag set to true.
			sendTo(CameraLink.buildFlaggedPacket(31, settingType31, true).array(), "BLE");
			break;

		// Text commands echo the received body unchanged after appending its text.
		case 25:		appendText(body, false);   sendTo(body.array(), "BLE"); break;
		case 65561:	appendText(body, false);   sendTo(body.array(), "BLE"); break;
		case 26:		appendText(body, false);   sendTo(body.array(), "BLE"); break;
		case 65562:	appendText(body, false);   sendTo(body.array(), "BLE"); break;
		case 27:		appendText(body, true);    sendTo(body.array(), "BLE"); break;
		case 65563:	appendText(body, true);    sendTo(body.array(), "BLE"); break;
		case 28:		appendText(body, true);    sendTo(body.array(), "BLE"); break;
		case 65564:	appendText(body, true);    sendTo(body.array(), "BLE"); break;

		case 29:		sendTo(buildDeviceInfo().array(), "BLE");				 break;
		case 65565:	sendTo(buildDeviceInfo().array(), "BLE"); 				 break;

		// Both 34 and 35 advance the same cursor, so interleaving them splits the list between the
		// two.
		case 34:
		case 65570:
			sendTo(buildNextName(type).array(), "BLE"); break;

		case 35:
		case 65571:
			sendTo(buildNextName(type).array(), "BLE"); break;

		case 36:
		case 65572:
			sendTo( buildFileInfo(type, readName(body)).array(), "BLE"); 	   break;

		case 33:
		case 65569:
			// The thumbnail packet is rebuilt even when pendingUpload is false and nothing is
			// sent.
			uploadData = buildRandomThumbnail();
			if ( pendingUpload ){
				sendUploadData();
			}
			break;
		case 37:
		case 65573:
			// The assignment keeps the name so that a later command 39 can pick the matching
			// thumbnail.
			sendTo(buildItemValue(type, requestedName = readName(body)).array(), "BLE");
			break;

		case 39:
		case 65575:
			if ( pendingUpload ){
				sendSelectedThumbnail();
			}
			break;
	  }
	}
	
	/**
	 * Synchronized so that direct callers and the worker thread never run handlePacket at the same
	 * time.
	 */
	public static synchronized void dispatch(byte[] data) {
		handlePacket(data);
	}



	/**
	 * The index is Math.random()*5 truncated, so it is 0 to 4. The layout is the int 65569 in
	 * little-endian order, a 4-byte length from CameraState.encodeInt, then the JPEG. A
	 * 10,000-byte JPEG gives 4+4+10,000 = 10,008 bytes.
	 */
	public static byte[] buildRandomThumbnail(){
		int index = (int) (Math.random()*5.0D);
		Bitmap bmp = ((MovieFile) mediaItems.get(index)).getThumbnail();
		byte[] img = compressJpeg(bmp);
		byte[] imgLength = CameraState.encodeInt(img.length,4);

		ByteBuffer out = ByteBuffer.allocate(4 + imgLength.length + img.length);

		out.order(ByteOrder.LITTLE_ENDIAN);
		out.rewind();
		out.putInt(65569);
		out.put(imgLength);
		out.put(img);

		out.rewind();
		return out.array();
	}
	
	public static byte[] compressJpeg(Bitmap bmp){
		ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
		// Encodes at JPEG quality 70 out of 100.
		bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream); 
		return stream.toByteArray();
	}

	/**
	 * Same layout as buildRandomThumbnail, headed by 65575 instead. It uses the first item whose
	 * name equals requestedName.
	 */
	public static byte[] buildSelectedThumbnail(){
		byte[] img = null, imgLength = null;
		Bitmap bmp;
		for (int i = 0; i < mediaItems.size(); i++ ){
			if ( ((MovieFile) mediaItems.get(i)).getName().equals(requestedName) ){
				bmp = ((MovieFile) mediaItems.get(i)).getThumbnail();
				img = compressJpeg(bmp);
				imgLength = CameraState.encodeInt(img.length,4);
				break;
			}
		}
		ByteBuffer outBuff = ByteBuffer.allocate(4 + imgLength.length + img.length);
		outBuff.order(ByteOrder.LITTLE_ENDIAN);
		outBuff.rewind();
		outBuff.putInt(65575);
		outBuff.put(imgLength);
		outBuff.put(img);
		outBuff.rewind();
		return outBuff.array();
	}


	/**
	 * The error flag is set only when the loop reaches the last item without a match. With an
	 * empty list the loop never runs, so every field, including the flag, is zero. Field widths
	 * are 4, 4, 2, 2, 2, 1 and 1 bytes. The second field carries getFileSize and the fifth
	 * getOrientation. Long values keep only their low 32 bits after the int cast.
	 */
	private static ByteBuffer buildFileInfo(int cmd, String name){
		MovieFile temp;
		long   timeValue = 0,
					  duration = 0;
		int		width = 0,
				height = 0,
				fps = 0,
				frameCount = 0;
		boolean returnError = false;
		for (int i = 0; i < mediaItems.size(); i++ ){
			if ( ((MovieFile) mediaItems.get(i)).getName().equals(name) ) {
				temp = (MovieFile) mediaItems.get(i);
				timeValue = temp.getDateTaken();
				duration = temp.getFileSize();
				width = temp.getWidth();
				height = temp.getHeight();
				fps = temp.getOrientation();
				frameCount = temp.getFrameCount();
				break;
			}else if (i == mediaItems.size()-1){
				returnError = true;
			}
		}
		ArrayList<Integer> values = new ArrayList<Integer>();
		ArrayList<Integer> lengths = new ArrayList<Integer>();

		int errorInt = (returnError) ? 1:0;

		values.add((int)timeValue);  		lengths.add(4);
		values.add((int)duration);         lengths.add(4);
		values.add(width);                 lengths.add(2);
		values.add(height);                lengths.add(2);
		values.add(fps); 		           lengths.add(2);
		values.add(frameCount);            lengths.add(1);
		values.add(errorInt); 				lengths.add(1);
		
		return CameraLink.buildMultiPacket(cmd, false, values, lengths);
	}

	// Returns one media name per call; after the last one the index wraps and the end flag is set.
	private static ByteBuffer buildNextName(int cmd){
		String name = "";
		boolean endOfList = false;

		if ( mediaItems != null && mediaItems.size() > 0 ) {
			if ( playIndex < mediaItems.size() ){
				name = ((MovieFile) mediaItems.get(playIndex++)).getName();	  
			}else{
				playIndex = 0;
				endOfList = true;
			}
		}
		byte[] encodedName = name.getBytes(StandardCharsets.UTF_8);
		
		ByteBuffer sendBuffer = ByteBuffer.allocate(20);
		sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
		sendBuffer.putInt(cmd);
		sendBuffer.putInt(endOfList ? 1 : 0);
		sendBuffer.put(encodedName);

		return sendBuffer;
	}

	/**
	 * Replies with two 4-byte fields: the not-found flag first, then the low 32 bits of
	 * getDateTaken. A missing name gives 1 and 0.
	 */
	private static ByteBuffer buildItemValue(int cmd, String name){
		boolean error = false;
		long itemValue = 0;
		MovieFile temp;
		for (int i = 0; i < mediaItems.size(); i++ ){
			if ( ((MovieFile) mediaItems.get(i)).getName().equals(name) ) {
				temp = (MovieFile) mediaItems.get(i);
				itemValue = temp.getDateTaken();
				break;
			}else if (i == mediaItems.size()-1){
				error = true;
			}
		}	

		ArrayList<Integer> values = new ArrayList<Integer>();
		ArrayList<Integer> lengths = new ArrayList<Integer>();

		values.add((error ? 1 : 0));		lengths.add(4);
		values.add((int)itemValue);	  		lengths.add(4);

		return CameraLink.buildMultiPacket(cmd, false, values, lengths);
	}

	/**
	 * The name sits in body bytes 8 to 19. Arrays.copyOfRange pads with zero bytes when the body
	 * is shorter than 20, and trim removes those NUL characters because it strips everything up to
	 * U+0020.
	 */
	private static String readName(ByteBuffer body){
		byte[] raw = body.array();
		if (raw.length < 8) {
			return "";
		}
		String name = new String(Arrays.copyOfRange(raw, 8, 8+12), StandardCharsets.UTF_8).trim();
		return name;
	}

	/**
	 * Must run before post, which needs workerHandler.
	 */
	public static void startWorker(){
		workerThread = new HandlerThread("VD_thread");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
	}
	
	/**
	 * quit drops any packets still queued; workerHandler stays set, but posts after this are no
	 * longer run.
	 */
	public static void stopWorker(){
		if (workerThread != null && workerThread.isAlive()){
			workerThread.quit();
		}
	}
	
	/**
	 * Decodes five drawable resources and pairs each with a fixed name, type number and two long
	 * values. The remaining fields use CameraState.defaultValue.
	 */
	public static ArrayList loadMediaItems(){
		ArrayList items = new ArrayList<MovieFile>();
		Resources res =  application.getContext().getResources();
		Bitmap thumb1 = BitmapFactory.decodeResource(res, R.drawable.demo_thumbnail_1);
		Bitmap thumb2 = BitmapFactory.decodeResource(res, R.drawable.demo_thumbnail_2);
		Bitmap thumb3 = BitmapFactory.decodeResource(res, R.drawable.demo_thumbnail_3);
		Bitmap thumb4 = BitmapFactory.decodeResource(res, R.drawable.demo_thumbnail_4);
		Bitmap thumb5 = BitmapFactory.decodeResource(res, R.drawable.demo_thumbnail_5);
		
		items.add(new MovieFile("data1.mp4", 0, thumb1, 1469264787L, 3605000L, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue));
		items.add(new MovieFile("data2.mp4", 0, thumb2, 1469264788L, 3605000L, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue));
		items.add(new MovieFile("data3.mp4", 1, thumb3, 1469264787L, 3605000L, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue));
		items.add(new MovieFile("data4.mp4", 1, thumb4, 1469437587L, 3605000L, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue));
		items.add(new MovieFile("data5.jpg", 2, thumb5, 1469178387L, 3605000L, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue, CameraState.defaultValue));

		return items;
	}
	
	public static void sendTo(byte[] data, String type){
		switch(type){
			case "BLE":
				bleSender.onMetadata(data);
				break;
			case "TCP":
				tcpSender.onFrame(data);
				break;
		}
	}
		
	/**
	 * Carries one packet from post to dispatch on the worker thread.
	 */
	static class PacketTask implements Runnable {
		byte[] payload;
		void setPayload(byte[] data) { payload = data; }
		@Override
		public void run() { dispatch(payload); }
	}
	
	/**
	 * Returns at once; the packet is handled later on the worker thread, after every packet posted
	 * before it.
	 */
	public static void post(byte[] buffer){
		PacketTask pThread = new PacketTask();
		pThread.setPayload(buffer);
		workerHandler.post(pThread);
	}


	/**
	 * Runs on its own thread. DataOutputStream.writeInt writes the length prefix big-endian, while
	 * the packet inside is little-endian. The BLE completion packet is sent only after the write
	 * succeeds; an IOException is printed and no completion is sent.
	 */
	public static void sendSelectedThumbnail(){
		new Thread(new Runnable() {
			@Override
			public void run(){
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream outData = new DataOutputStream(socket.getOutputStream());
					DataOutputStream out = new DataOutputStream(outData);

					byte[] mediaData = buildSelectedThumbnail();

					out.writeInt(mediaData.length);
					if(mediaData.length > 0) {
						out.write(mediaData, 0, mediaData.length);
					}
					CommandDispatcher.sendTo(CommandDispatcher.buildTransferDone().array(), "BLE");
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Three zero fields of 4, 4 and 8 bytes under command 33 with the flag true; sent after an
	 * upload write.
	 */
	private static ByteBuffer buildEndPacket(){
		ArrayList values = new ArrayList(), lengths = new ArrayList();
		values.add(0); lengths.add(4);
		values.add(0); lengths.add(4);
		values.add(0); lengths.add(8);
		return CameraLink.buildMultiPacket(33, true, values, lengths);
	}

	/**
	 * Same zero layout as buildEndPacket, but under command 65575, closing a selected-thumbnail
	 * send.
	 */
	private static ByteBuffer buildTransferDone(){
		ArrayList values = new ArrayList(), lengths = new ArrayList();
		values.add(0); lengths.add(4);
		values.add(0); lengths.add(4);
		values.add(0); lengths.add(8);
		return CameraLink.buildMultiPacket(65575, true, values, lengths);
	}

	/**
	 * Value widths are 4×1 for the address, 4×1 for the mask, then 2, 2, 1, 1 and 1, which is 15
	 * bytes in all, under command 29 with the flag false.
	 */
	private static ByteBuffer buildDeviceInfo(){
		ArrayList values = new ArrayList();
		ArrayList lengths = new ArrayList();
		values.add(ipAddress[0]);
		lengths.add(1);
		values.add(ipAddress[1]);
		lengths.add(1);
		values.add(ipAddress[2]);
		lengths.add(1);
		values.add(ipAddress[3]);
		lengths.add(1);
		values.add(subnetMask[0]);
		lengths.add(1);
		values.add(subnetMask[1]);
		lengths.add(1);
		values.add(subnetMask[2]);
		lengths.add(1);
		values.add(subnetMask[3]);
		lengths.add(1);
		values.add(port);
		lengths.add(2);
		values.add(extraA);
		lengths.add(2);
		values.add(extraB);
		lengths.add(1);
		values.add(extraC);
		lengths.add(1);
		values.add(extraD);
		lengths.add(1);
		return CameraLink.buildMultiPacket(29, false, values, lengths);
	}

	/**
	 * Sends uploadData exactly as stored, including its own 65569 header, behind a big-endian
	 * length prefix. Afterwards buildEndPacket is sent over BLE.
	 */
	public static void sendUploadData(){
		new Thread(new Runnable() {
			@Override
			public void run(){
				try{

					DataInputStream in = new DataInputStream(socket.getInputStream());
					DataOutputStream outData = new DataOutputStream(socket.getOutputStream());
					DataOutputStream out = new DataOutputStream(outData);

					byte[] mediaData = uploadData;
					int l = mediaData.length;

					out.writeInt(l);
					if(l > 0) {
						out.write(mediaData, 0, l);
					}
					CommandDispatcher.sendTo(CommandDispatcher.buildEndPacket().array(), "BLE");
				} catch(IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * A later call for the same type replaces the earlier listener; unknown type strings are
	 * ignored.
	 */
	public static void setSender(FrameListener l, String type){
		switch(type){
			case "BLE":
				bleSender = l;
				break;
			case "TCP":
				tcpSender = l;
				break;
		}
	}
	
	/**
	 * Skips the first 4 bytes of the body. Math.min keeps a body shorter than 4 bytes from failing
	 * and yields empty text instead. Each chunk is trimmed, so spaces at chunk edges are lost: "ab
	 * " followed by " cd" accumulates as "abcd".
	 */
	private static void appendText(ByteBuffer b, boolean alt){
		byte[] raw = b.array();
		byte[] data = Arrays.copyOfRange( raw, Math.min(4, raw.length), raw.length);
		if ( !alt ) {

			accumulatedText += new String(data, StandardCharsets.UTF_8).trim();
		}else{
			accumulatedTextAlt += new String(data, StandardCharsets.UTF_8).trim();
		}
	}
}
