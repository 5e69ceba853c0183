/*
 * EventBus message carrying the adapter position of a tapped clip cell.
 */
package app.clips;

public class ItemSelectedEvent
{
    private int position;

    public ItemSelectedEvent(int position)
    {
        this.position = position;
    }

    public int getPosition() { return position; }
}
