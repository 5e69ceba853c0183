/*
 * Callback that receives the index of a chosen clip.
 */
package app.clips;

public interface ClipSelectionListener
{
    void onClipSelected(int index);
}
