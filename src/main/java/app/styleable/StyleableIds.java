/*
 * Holds fixed int arrays and index constants, with no logic. Each INDEX_n constant equals n, so it
 * is a valid position only in an array that has more than n entries. The class is abstract and has
 * only static members, so it cannot be instantiated directly and is used through its static
 * fields.
 */
package app.styleable;

public abstract class StyleableIds {

    /**
     * Has 29 entries, so every INDEX constant from INDEX_0 to INDEX_19 is a valid position in it.
     */
    public static final int[] ATTRS_1 = {
        2130968626, 2130968627, 2130968628, 2130968693, 2130968694, 2130968695,
            2130968696, 2130968697, 2130968698, 2130968710, 2130968714,
            2130968715, 2130968727, 2130968759, 2130968760, 2130968764,
            2130968765, 2130968766, 2130968771, 2130968777, 2130968831,
            2130968842, 2130968859, 2130968863, 2130968864, 2130968916,
            2130968919, 2130968968, 2130968978
    };
    // Attribute indices.
    public static final int INDEX_4 = 4;
    public static final int INDEX_5 = 5;
    public static final int INDEX_6 = 6;
    public static final int INDEX_7 = 7;
    public static final int INDEX_8 = 8;
    public static final int INDEX_9 = 9;
    public static final int INDEX_10 = 10;
    public static final int INDEX_11 = 11;
    public static final int INDEX_12 = 12;
    public static final int INDEX_13 = 13;
    public static final int INDEX_14 = 14;
    public static final int INDEX_15 = 15;
    public static final int INDEX_16 = 16;
    public static final int INDEX_17 = 17;
    public static final int INDEX_18 = 18;
    public static final int INDEX_19 = 19;
    /**
     * Has a single entry, so only INDEX_0 is in range; any larger index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ATTRS_2 = { 16842931 };
    public static final int[] ATTRS_3 = { 16843071 };
    /**
     * Empty, so no INDEX constant is a valid position in it and reading any index throws.
     */
    public static final int[] ATTRS_4 = new int[0];
    /**
     * Six entries, so the valid positions are INDEX_0 through INDEX_5.
     */
    public static final int[] ATTRS_5 = {
        2130968626, 2130968627, 2130968661, 2130968759, 2130968919, 2130968978
    };
    public static final int[] ATTRS_6 = { 2130968730, 2130968772 };
    public static final int[] ATTRS_7 = {
        16842994, 2130968647, 2130968822, 2130968823, 2130968838, 2130968899,
            2130968900
    };
    /**
     * Eight entries, so INDEX_0 through INDEX_7 fit and INDEX_8 is out of range.
     */
    public static final int[] ATTRS_8 = {
        16842804, 2130968621, 2130968622, 2130968623, 2130968624, 2130968625,
            2130968746, 2130968941
    };
    public static final int[] ATTRS_9 = { 2130968615 };
    public static final int[] ATTRS_10 = { 16843015, 2130968650, 2130968651 };
    public static final int[] ATTRS_11 = {
        2130968618, 2130968619, 2130968631, 2130968666, 2130968720, 2130968756,
            2130968902, 2130968954
    };
    public static final int[] ATTRS_12 = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968715, 2130968717,
            2130968835, 2130968897
    };
    public static final int[] ATTRS_13 = {
        16842931, 16842996, 16842997, 16843137
    };
    public static final int[] ATTRS_14 = { 16843436, 16843437 };
    public static final int[] ATTRS_15 = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    public static final int[] ATTRS_16 = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
            16843233, 16843234, 16843235, 16843236, 16843237, 16843375,
            2130968589, 2130968607, 2130968608, 2130968617, 2130968692,
            2130968767, 2130968768, 2130968843, 2130968896, 2130968984
    };
    public static final int[] ATTRS_17 = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
            2130968861, 2130968914
    };
    public static final int[] ATTRS_18 = { 16843126, 16843465, 2130968845 };
    public static final int[] ATTRS_19 = { 2130968908 };
    public static final int[] ATTRS_20 = {
        16842970, 16843039, 16843296, 16843364, 2130968660, 2130968691,
            2130968711, 2130968757, 2130968769, 2130968801, 2130968865,
            2130968866, 2130968890, 2130968891, 2130968915, 2130968920,
            2130968991
    };
    public static final int[] ATTRS_21 = {
        16842930, 16843126, 16843131, 16843362, 2130968859
    };
    /**
     * Twenty entries, each one greater than the one before, so the entry at INDEX_n equals the
     * first entry plus n; e.g. INDEX_3 reads 2130968784.
     */
    public static final int[] ATTRS_22 = {
        2130968781, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786,
            2130968787, 2130968788, 2130968789, 2130968790, 2130968791,
            2130968792, 2130968793, 2130968794, 2130968795, 2130968796,
            2130968797, 2130968798, 2130968799, 2130968800
    };
    public static final int[] ATTRS_23 = {
        16843044, 16843045, 16843074, 2130968898, 2130968905, 2130968921,
            2130968922, 2130968924, 2130968958, 2130968959, 2130968960,
            2130968985, 2130968987, 2130968988
    };
    public static final int[] ATTRS_24 = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 2130968746, 2130968941
    };
    public static final int[] ATTRS_25 = {
        16842927, 16843072, 2130968646, 2130968662, 2130968663, 2130968693,
            2130968694, 2130968695, 2130968696, 2130968697, 2130968698,
            2130968831, 2130968832, 2130968834, 2130968840, 2130968841,
            2130968859, 2130968916, 2130968917, 2130968918, 2130968968,
            2130968970, 2130968971, 2130968972, 2130968973, 2130968974,
            2130968975, 2130968976, 2130968977
    };
    public static final int[] ATTRS_26 = {
        16842752, 16842970, 2130968847, 2130968848, 2130968953
    };
    public static final int[] ATTRS_27 = {
        16842964, 2130968629, 2130968630
    };
    public static final int[] ATTRS_28 = { 16842960, 16842994, 16842995 };
    /**
     * Declared after the arrays, while INDEX_4 to INDEX_19 come first; these are compile-time
     * constants, so the order of declaration does not change their values.
     */
    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;

}
