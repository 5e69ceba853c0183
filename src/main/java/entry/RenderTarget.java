package entry;

/** Taps in a gallery list: which list (0 or 1) and which item. */
public interface RenderTarget {
    /**
     * listIndex 0 is the first list, 1 the second; position counts inside that list.
     */
    void onItemClick(int listIndex, int position);
}
