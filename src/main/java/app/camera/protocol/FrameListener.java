/*
 * Callback interface with one method for frame bytes and one for metadata bytes.
 */
package app.camera.protocol;

public interface FrameListener {
    public void onFrame(byte[] data);

    public void onMetadata(byte[] metadata);
}
