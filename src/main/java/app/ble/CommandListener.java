/*
 * Receives status codes, raw frames and per-command results from BleCommander.
 */
package app.ble;

public interface CommandListener {
   void onValueReceived(int status);

   void onRawFrame(int command, int index, int offset, int length, byte[] data);

   void onCommandResult(int command, int value);
}
