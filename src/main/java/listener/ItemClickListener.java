/*
 * Reports a tap as two ints, named file and position.
 */
package listener;

public interface ItemClickListener {
    void onItemClick(int file, int position);
}
