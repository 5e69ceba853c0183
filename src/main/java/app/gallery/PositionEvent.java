/*
 * Carries the grid position that the grid adapter posts on EventBus for every cell tap.
 */
package app.gallery;

public class PositionEvent {

    private int position;

    public PositionEvent(int position){
        this.position = position;
    }

    public int getPosition(){
        return position;
    }

}
