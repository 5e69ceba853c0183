/*
 * Wraps one int that is set in the constructor; it has no setter.
 */
package model;

public class IntHolder {

    private int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
