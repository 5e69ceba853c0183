/*
 * Turns app requests into camera protocol frames built by CameraLink, writes them through the
 * attached BluetoothLeService, and reports replies to one CommandListener. attachService must come
 * first: sendFrame drops frames while no service is attached, but setNotifications, resetSession,
 * stop and disconnectService use the service directly. Replies arrive through the GattCallback
 * that attachService registers, and each data packet is reported as a command number plus a value.
 * A paused flag is set by resetSession and stop and cleared by the next sendFrame; while it is
 * set, incoming data packets are dropped. A busy flag set by sendAllSettings makes the next
 * complete generic reply refresh the current scene first.
 */
package app.ble;

import android.util.Log;

import app.camera.protocol.CameraState;
import app.camera.protocol.CommandDispatcher;
import app.files.SceneStore;
import app.camera.DeviceProfile;
import app.gatt.GattCallback;

import com.zaldarix.bcc.service.BluetoothLeService;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;

public class BleCommander {
   /**
    * True between a resetSession or stop and the next sendFrame; while true, onDataReceived
    * ignores every packet.
    */
   private boolean paused = false;
   /**
    * May be null until setListener is called. syncConfig and syncDisplayConfig check for null, but
    * the GATT callbacks do not.
    */
   private CommandListener listener;
   private BluetoothLeService service;
   /**
    * Set only by sendAllSettings and cleared only by syncProfile, so the scene refresh runs once
    * per sendAllSettings.
    */
   private boolean busy;
   private boolean framePending;

   /**
    * Installs a new callback on the service each time. attachService calls it after assigning the
    * field.
    */
   private synchronized void registerCallbacks() {
      
      service.setGattCallback(new GattCallback() {
         @Override
         public void onStatus(int status) {
            // The session is reset before the listener hears the status, so data that arrives
            // after this is dropped until the next frame is sent.
            BleCommander.this.resetSession();
            listener.onValueReceived(status);
         }

         @Override
         public void onDataReceived(byte[] data, boolean complete) {
            
            if (!paused) {
               // CameraLink maps the raw packet to the command number used by the checks below.
               int command = CameraLink.handleResponse(data);
               // Commands in this first group are reported with value 0 at once, whether or not
               // the packet is complete.
               if (command != 65569 && command != 65554 && command != 260 && command != 32 && command != 259) {
                  if (command != 65570 && command != 65571 && command != 65572 && command != 65582 && command != 65587 && command != 65575 && command != 65585 && command != 65588 && command != 65574 && command != 65576 && command != 65577 && command != 65578) {
                     // This command alone reads its value with the bounds 8 and 12 instead of 4
                     // and 8.
                     if (command == 65573) {
                        listener.onCommandResult(command, CameraState.decodeInt(data, 8, 12));
                     } else if (complete) {
                        if (busy) {
                           // Runs before the listener is told, so the scene and status text are
                           // already updated when onCommandResult fires.
                           syncProfile();
                        }
                        
                        listener.onCommandResult(command, 0);
                     }
                  } else {
                     // Commands in the second group report the int that CameraState.decodeInt
                     // reads with the bounds 4 and 8.
                     listener.onCommandResult(command, CameraState.decodeInt(data, 4, 8));
                  }
               } else {
                  
                  listener.onCommandResult(command, 0);
               }
            }
         }

         @Override
         public void onFrameReceived(int command, int length, byte[] data) {
            // Only frame command 33 is forwarded, with a fixed index of -1 and offset of 4; other
            // frame commands are dropped.
            if (command == 33) {
               listener.onRawFrame(33, -1, 4, length, data);
            }


         }
      });
   }

   /**
    * Synchronized, so writes from different threads go to the service one at a time. Callers pass
    * timeouts from 500 to 3000000, and -1 from sendReset and sendFlag.
    */
   private synchronized void sendFrame(byte[] frame, int timeout) {
      if (this.service == null) {
         return;
      }
      
      
      // Any send lifts the pause, so replies are processed again from this frame on.
      if (paused)
         paused = false;
      
      this.service.writeFrame(frame, timeout);
   }

   /**
    * Uses the stored settings scene as the current scene and shows its name when one exists.
    * Otherwise it clears the scene, updates the custom scene and shows "Custom".
    */
   private void syncProfile() {
      SceneStore store = new SceneStore();
      DeviceProfile profile = store.getCurrentSettingsScene();
      if (profile != null) {
         store.clearCurrentScene();
         store.setCurrentScene(profile);
         CameraState.setStatusText(profile.getName());
      } else {
         store.clearCurrentScene();
         store.updateCustomScene();
         CameraState.setStatusText("Custom");
      }

      this.busy = false;
   }

   public void sendStatusQuery() {
      this.sendFrame(CameraLink.buildRawCommand17().array(), 500);
   }

   /**
    * Builds a command 38 packet from two parallel lists, where values[i] is paired with type code
    * types[i]. Bit 4096 is ORed into mode, so a mode of 3 is sent as 4099, followed by level and a
    * fixed 0.
    */
   public void sendTimedConfig(int mode, int value, int level) {
      ArrayList<Integer> vals = new ArrayList<>();
      ArrayList<Integer> types = new ArrayList<>();
      vals.add(value);
      types.add(4);
      vals.add(mode | 4096);
      types.add(2);
      vals.add(level);
      types.add(1);
      vals.add(0);
      types.add(1);
      this.sendFrame(CameraLink.buildMultiPacket(38, true, vals, types).array(), 10000);
   }

   /**
    * Same list scheme for command 39: value, two fixed 1s, mode with bit 4096 set, then val1 and
    * val2.
    */
   public void sendExtendedConfig(int mode, int value, int val1, int val2) {
      ArrayList<Integer> vals = new ArrayList<>();
      ArrayList<Integer> types = new ArrayList<>();
      vals.add(value);
      types.add(4);
      vals.add(1);
      types.add(2);
      vals.add(1);
      types.add(2);
      vals.add(mode | 4096);
      types.add(2);
      vals.add(val1);
      types.add(1);
      vals.add(val2);
      types.add(1);
      this.sendFrame(CameraLink.buildMultiPacket(39, true, vals, types).array(), 10000);
   }

   /**
    * Same layout as sendExtendedConfig for command 49, with diff2 added as a last type-4 entry and
    * a 20000 timeout.
    */
   public void sendScheduleConfig(int mode, int diff1, int diff2, int val1, int val2) {
      ArrayList<Integer> vals = new ArrayList<>();
      ArrayList<Integer> types = new ArrayList<>();
      vals.add(diff1);
      types.add(4);
      vals.add(1);
      types.add(2);
      vals.add(1);
      types.add(2);
      vals.add(mode | 4096);
      types.add(2);
      vals.add(val1);
      types.add(1);
      vals.add(val2);
      types.add(1);
      vals.add(diff2);
      types.add(4);
      this.sendFrame(CameraLink.buildMultiPacket(49, true, vals, types).array(), 20000);
   }

   /**
    * Identical to sendScheduleConfig except that it uses command 52.
    */
   public void sendAlternateScheduleConfig(int mode, int diff1, int diff2, int val1, int val2) {
      ArrayList<Integer> vals = new ArrayList<>();
      ArrayList<Integer> types = new ArrayList<>();
      vals.add(diff1);
      types.add(4);
      vals.add(1);
      types.add(2);
      vals.add(1);
      types.add(2);
      vals.add(mode | 4096);
      types.add(2);
      vals.add(val1);
      types.add(1);
      vals.add(val2);
      types.add(1);
      vals.add(diff2);
      types.add(4);
      this.sendFrame(CameraLink.buildMultiPacket(52, true, vals, types).array(), 20000);
   }

   /**
    * Sends three separate frames in this fixed order, each with a 500 timeout.
    */
   public void sendThreeSettings(int mode, int frame, int timeout) {
      this.sendFrame(CameraLink.buildFormatCommand53(mode).array(), 500);
      this.sendFrame(CameraLink.buildCommand10(frame).array(), 500);
      this.sendFrame(CameraLink.buildCommand11(timeout).array(), 500);
   }

   public void requestEntry(int ref) {
      this.sendFrame(CameraLink.buildCommand62(ref).array(), 500);
   }

   public void requestEntryDetail(int ref) {
      this.sendFrame(CameraLink.buildCommand20(ref).array(), 500);
   }

   public void sendReset() {
      this.sendFrame(CameraLink.buildInitCommand22().array(), -1);
   }

   public void sendMode(int mode) {
      this.sendFrame(CameraLink.buildCommand12(mode).array(), 500);
   }

   public void requestModeThree() {
      this.sendFrame(CameraLink.buildCommand18(3).array(), 5000);
   }

   public void requestModeOne() {
      this.sendFrame(CameraLink.buildCommand18(1).array(), 5000);
   }

   public void requestModeByLevel(int level) {
      byte[] frame;
      // Level 1 sends argument 6. Every other level, including 2 and out-of-range values, sends 5.
      switch(level) {
      case 1:
         frame = CameraLink.buildCommand18(6).array();
         break;
      case 2:
         frame = CameraLink.buildCommand18(5).array();
         break;
      default:
         frame = CameraLink.buildCommand18(5).array();
      }

      this.sendFrame(frame, 5000);
   }

   public void requestModeZero() {
      this.sendFrame(CameraLink.buildCommand18(0).array(), 20000);
   }

   public void sendAlarm(int val) {
      this.sendFrame(CameraLink.buildResolutionCommand14(val).array(), 500);
   }

   public void requestVersion() {
      this.sendFrame(CameraLink.buildCommand127().array(), 5000);
   }

   /**
    * Sends one frame for each dirty setting, in a fixed order. No dirty flag is cleared here. When
    * nothing is dirty, the listener still receives one result, command -1 with value 0.
    */
   public void syncConfig() {
      byte[] frame=null;
      boolean send=false;
      if (CameraState.isDirtyCapture()) {
         frame = CameraLink.buildScaledCommand1(CameraState.getCaptureInterval()).array();
         this.sendFrame(frame, 500);
         send =true;
      }

      if (CameraState.isDirtyExposure()) {
         frame = CameraLink.buildCommand13(CameraState.getExposureMode()).array();
         this.sendFrame(frame, 500);
         send =true;
      }

      if (CameraState.isDirtyMode()) {
         frame = CameraLink.buildCommand5(CameraState.getBrightness()).array();
         this.sendFrame(frame, 500);
         send =true;
      }

      if (CameraState.isDirtyContrast()) {
         // The frame carries the current contrast value.
         frame = CameraLink.buildCommand2(CameraState.getContrast()).array();
         this.sendFrame(frame, 500);
         send =true;
      }

      if (CameraState.isDirtySaturation()) {
         frame = CameraLink.buildCommand57(CameraState.getSaturation()).array();
         this.sendFrame(frame, 500);
         send =true;
      }

      if (!send) {
         if (listener != null){
            listener.onCommandResult(-1, 0);
         }
      }
   }

   public void sendTimeWindow(int index, String range, String[] days) {
      // The frame is 20 little-endian bytes: the int 65599, a 2-byte start, a 2-byte end, the
      // day-mask byte and a 2-byte index. The remaining bytes stay zero.
      ByteBuffer buffer = ByteBuffer.allocate(20);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      ((Buffer) buffer).rewind();
      buffer.putInt(65599);
      // The range must look like "HH:MM~HH:MM", and any text after a space in the end part is
      // ignored. A missing "~" or ":" or a non-number throws. Example: "08:30~17:00" gives 510 and
      // 1020, and "22:00~00:00" gives 1320 and 1440.
      String[] parts = range.split("~");
      String[] time = parts[0].split(":");
      // start and end are sent as minutes of the day; an end of 00:00 means the end of the day
      int minutes = Integer.parseInt(time[0].trim()) * 60 + Integer.parseInt(time[1].trim());
      buffer.put(CameraState.encodeInt(minutes, 2));
      time = parts[1].trim().split(" ")[0].split(":");
      minutes = Integer.parseInt(time[0].trim()) * 60 + Integer.parseInt(time[1].trim());
      if (minutes == 0) {
         minutes = 1440;
      }

      buffer.put(CameraState.encodeInt(minutes, 2));
      byte dayMask = 0;

      // bit (day + 1) is set for every enabled day
      for(int day = 0; day < days.length; ++day) {
         if (days[day].equals("true")) {
            // The shift binds as 1 << (day + 1), so days[0] sets 0x02 and days[6] sets 0x80, and
            // bit 0 is never set. Entries other than the exact string "true" count as off.
            dayMask |= 1 << day + 1;
         } else {
            dayMask &= ~(1 << day + 1);
         }
      }

      buffer.put(dayMask);
      // Writes the index as two little-endian bytes, so only its low 16 bits are sent.
      buffer.putChar((char)index);
      ((Buffer) buffer).rewind();
      // array() returns the whole backing array, so the rewind does not change what is written.
      this.sendFrame(buffer.array(), 500);
   }

   public void sendSchedule() {
      this.sendFrame(CameraLink.buildRawCommand63().array(), 5000);
   }

   public void sendLevel(int val) {
      this.sendFrame(CameraLink.buildCommand21(val).array(), 500);
   }

   /**
    * Sends a frame only for pairs whose second flag is true. When neither flag is true, it reports
    * command -1 with value 0, the same as syncConfig.
    */
   public void syncDisplayConfig() {
      byte[] frame=null;
      boolean send=false;
      if (CameraState.getModeFlagPair().second) {
         frame = CameraLink.buildCommand58(CameraState.getModeFlagPair().first).array();
         this.sendFrame(frame, 500);
         send =true;
      }

      if (CameraState.getSizePair().second) {
         frame = CameraLink.buildCommand59(CameraState.getSizePair().first).array();
         this.sendFrame(frame, 500);
         send =true;
      }

      if (!send) {
         if (listener != null){
            listener.onCommandResult(-1, 0);
         }
      }
   }

   /**
    * Returns the exact bytes that were sent, so the caller can keep or compare them.
    */
   public byte[] buildAndSend(int cmd, boolean flag, ArrayList<Integer> vals, ArrayList<Integer> types) {
      byte[] buffer = CameraLink.buildMultiPacket(cmd, flag, vals, types).array();
      this.sendFrame(buffer, 500);
      return buffer;
   }

   public void sendCount(int lp) {
      this.sendFrame(CameraLink.buildCommand44(lp).array(), 500);
   }

   /**
    * enableDispatch is called only if CommandDispatcher.enabled is true at attach time. A later
    * change to it has no effect until the next attach.
    */
   public void attachService(BluetoothLeService svc) {
      this.service = svc;
      this.registerCallbacks();
      if (CommandDispatcher.enabled) {
         this.service.enableDispatch();
      }
   }

   public void setListener(CommandListener listener) {
      this.listener = listener;
   }

   public void setNotifications(boolean flag) {
      // Throws a NullPointerException if no service has been attached.
      this.service.setNotifications(flag);
   }

   public void sendTimeout(int val) {
      this.sendFrame(CameraLink.buildCommand55(val).array(), 500);
   }

   /**
    * Always sends four frames of up to 16 characters each: command 27 first, then command 28. A
    * 20-character name goes as 16, 4, "" and "", and characters past 64 are dropped.
    */
   public void sendName(String name) {
      for(int idx = 0; idx < 4; ++idx) {
         String seg = "";

         for(int tmp = 0; tmp < 16; ++tmp) {
            if (idx * 16 + tmp >= name.length()) {
               break;
            }

            seg = seg + name.charAt(idx * 16 + tmp);
         }

         if (idx == 0) {
            this.sendFrame(CameraLink.buildCommand27(seg).array(), 500);
         } else {
            this.sendFrame(CameraLink.buildCommand28(seg).array(), 500);
         }
      }

   }

   /**
    * Same four-segment scheme as sendName, using commands 25 and 26 instead.
    */
   public void sendLabel(String title) {
      for(int idx = 0; idx < 4; ++idx) {
         String seg = "";

         for(int tmp = 0; tmp < 16; ++tmp) {
            if (idx * 16 + tmp >= title.length()) {
               break;
            }

            seg = seg + title.charAt(idx * 16 + tmp);
         }

         if (idx == 0) {
            this.sendFrame(CameraLink.buildCommand25(seg).array(), 500);
         } else {
            this.sendFrame(CameraLink.buildCommand26(seg).array(), 500);
         }
      }

   }

   /**
    * Pauses and empties the shared command queue before resetting the service, so queued commands
    * are discarded, not written.
    */
   public void resetSession() {
      paused=true;
      CameraLink.getCommandQueue().clear();
      this.service.reset();
   }

   public void sendFlag(int value) {
      this.sendFrame(CameraLink.buildCommand31(value).array(), -1);
   }

   public void sendText41(String text) {
      this.sendFrame(CameraLink.buildStringPacket(41, text).array(), 500);
   }

   /**
    * Stops the service, pauses, clears the queue and disconnects, in that order. The service field
    * is kept, so a later send still reaches it and lifts the pause.
    */
   public void stop() {
      Log.e("stop =>","stop");
      this.service.stop();

      
      paused=true;

      CameraLink.getCommandQueue().clear();
      disconnectService();

   }

   public void sendText40(String text) {
      this.sendFrame(CameraLink.buildStringPacket(40, text).array(), 5000);
   }

   public void disconnectService() {
      this.service.disconnect();
   }

   public void requestStatusA() {
      this.sendFrame(CameraLink.buildRawCommand0().array(), 500);
   }

   public void requestStatusB() {
      this.sendFrame(CameraLink.buildCommand32().array(), 500);
   }

   public void requestStatusC() {
      this.sendFrame(CameraLink.buildRawCommand1().array(), 500);
   }

   public void requestStatusD() {
      this.sendFrame(CameraLink.buildRawCommand29().array(), 500);
   }

   public void sendWithLongTimeout(int param) {
      this.sendFrame(CameraLink.buildCommand42(param).array(), 3000000);
   }

   public void sendBoolConfig(boolean enabled) {
      this.sendFrame(CameraLink.buildCommand23(enabled).array(), 500);
   }

   public void requestStatusE() {
      this.sendFrame(CameraLink.buildRawCommand24().array(), 500);
   }

   public void sendText37(String text) {
      this.sendFrame(CameraLink.buildStringPacket(37, text).array(), 500);
   }

   public void sendVersionInfo() {
      this.sendFrame(CameraLink.buildRawCommand29().array(), 500);
      // The hardware revision is parsed as a float, and a non-numeric value throws. "2.31" or
      // higher adds two more frames, while "2.3" sends only the first.
      if(Float.valueOf(CameraState.getHardwareRev()) >= 2.31F) {
         this.sendFrame(CameraLink.buildRawCommand2().array(), 500);
         this.sendFrame(CameraLink.buildRawCommand20().array(), 500);
      }

   }

   public void sendBundle() {
      this.sendFrame(CameraLink.buildRawCommand9().array(), 500);
      this.sendFrame(CameraLink.buildRawCommand10().array(), 500);
      this.sendFrame(CameraLink.buildRawCommand11().array(), 500);
      this.sendFrame(CameraLink.buildRawCommand12().array(), 500);
      this.sendFrame(CameraLink.buildRawCommand14().array(), 500);
      this.sendFrame(CameraLink.buildRawCommand44().array(), 500);
      this.sendFrame(CameraLink.buildRawCommand21().array(), 500);
   }

   public void requestStatusF() {
      this.sendFrame(CameraLink.buildRawCommand259().array(), 500);
   }

   public void requestStatusG() {
      this.sendFrame(CameraLink.buildRawCommand260().array(), 500);
   }

   public void sendText36(String text) {
      this.sendFrame(CameraLink.buildStringPacket(36, text).array(), 500);
   }

   public void sendText46(String txt) {
      this.sendFrame(CameraLink.buildStringPacket(46, txt).array(), 500);
   }

   public void sendText51(String txt) {
      this.sendFrame(CameraLink.buildStringPacket(51, txt).array(), 500);
   }

   public void requestStatusH() {
      this.sendFrame(CameraLink.buildInitCommand34().array(), 500);
   }

   public void sendFrameNumber(int id) {
      this.sendFrame(CameraLink.buildModeCommand(id).array(), 5000);
      Log.e("tx_frame_number =>", String.valueOf(id));
   }

   public void sendAllSettings() {
      // busy is set before any frame goes out, so whichever complete generic reply arrives first
      // triggers syncProfile.
      this.busy = true;
      byte[] flagX = CameraLink.buildRawCommand1().array();
      byte[] mode = CameraLink.buildRawCommand13().array();
      byte[] name = CameraLink.buildRawCommand5().array();
      byte[] scene = CameraLink.buildRawCommand55().array();
      byte[] count = CameraLink.buildRawCommand57().array();
      byte[] lock = CameraLink.buildRawCommand17().array();
      byte[] options = CameraLink.buildRawCommand44().array();
      // The zone offset and daylight saving are added, so the camera gets local time in
      // milliseconds, not UTC.
      Calendar cal = Calendar.getInstance();
      // The timestamp is computed once, when the frames are built, not when this frame is written.
      byte[] cs = CameraLink.buildLongCommand258(System.currentTimeMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)).array();
      byte[] raw58 = CameraLink.buildRawCommand58().array();
      byte[] raw59 = CameraLink.buildRawCommand59().array();
      byte[] raw2 = CameraLink.buildRawCommand2().array();
      byte[] raw0 = CameraLink.buildRawCommand0().array();
      // All frames are built first and then sent in this fixed order, each with a 500 timeout.
      this.sendFrame(flagX, 500);
      this.sendFrame(mode, 500);
      this.sendFrame(name, 500);
      this.sendFrame(scene, 500);
      this.sendFrame(count, 500);
      this.sendFrame(lock, 500);
      this.sendFrame(options, 500);
      this.sendFrame(cs, 500);
      this.sendFrame(raw58, 500);
      this.sendFrame(raw59, 500);
      this.sendFrame(raw2, 500);
      this.sendFrame(raw0, 500);
   }

   public void requestStatusI() {
      this.sendFrame(CameraLink.buildCommand35().array(), 500);
   }

   public void sendIndexedConfig(int idx) {
      this.sendFrame(CameraLink.buildFormatCommand53(idx).array(), 5000);
   }

   /**
    * Asks for the status report again; its reply 260 decides the connect screen's next step.
    */
   public void retryConnection() {
      requestStatusG();
   }

   public void setFramePending(boolean pending) {
      this.framePending = pending;
   }
}
