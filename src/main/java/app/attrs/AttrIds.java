/*
 * Holds fixed tables for reading styled attributes on Android. Each int[] lists attribute ids in
 * ascending order, and each int constant after it gives the position of one id in that array. That
 * position is also the slot holding the attribute's value in a TypedArray obtained with the same
 * array. An array must be paired with the constants that carry its own set name, because one id
 * often sits at different positions in different sets. Only static final fields are declared, and
 * the class is abstract, so it is not instantiated directly.
 */
package app.attrs;

/**
 * Sets of attribute ids to obtain styled attributes with, each followed by the index of its
 * attributes in the resulting TypedArray.
 *
 * index[Set]_[attr] = index in the TypedArray of set attrIds[Set] for attribute attr
 */
public abstract class AttrIds {
  /**
   * Twenty-nine ids in ascending order, so valid indexes run from 0 to 28. Inserting or removing
   * an id shifts every later slot, so the constants below must be kept in step with this order.
   * For example, index29From7f040032_attr7f040079 is 7, and position 7 here holds 2130968697.
   * Because final fixes only the array reference, the indexes stay correct only while no code
   * reorders or writes into the array.
   */
  public final static int[] attrIds29From7f040032 = new int[]{2130968626, 2130968627, 2130968628,
      2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968710, 2130968714,
      2130968715, 2130968727, 2130968759, 2130968760, 2130968764, 2130968765, 2130968766, 2130968771,
      2130968777, 2130968831, 2130968842, 2130968859, 2130968863, 2130968864, 2130968916, 2130968919,
      2130968968, 2130968978};
  /**
   * Positions 4 to 6, 8, 11, 16, 18, 19, 21, 23 and 24 have no constant, but they still occupy
   * slots in the TypedArray. That is why the numbering jumps, for example from 3 to 7.
   */
  public final static int index29From7f040032_attr7f040032 = 0;
  public final static int index29From7f040032_attr7f040033 = 1;
  public final static int index29From7f040032_attr7f040034 = 2;
  public final static int index29From7f040032_attr7f040075 = 3;
  public final static int index29From7f040032_attr7f040079 = 7;
  public final static int index29From7f040032_attr7f040086 = 9;
  public final static int index29From7f040032_attr7f04008a = 10;
  public final static int index29From7f040032_attr7f040097 = 12;
  public final static int index29From7f040032_attr7f0400b7 = 13;
  public final static int index29From7f040032_attr7f0400b8 = 14;
  public final static int index29From7f040032_attr7f0400bc = 15;
  public final static int index29From7f040032_attr7f0400be = 17;
  public final static int index29From7f040032_attr7f0400ff = 20;
  /**
   * Index 22 holds 2130968859. The same id sits at index 4 in attrIdsEntriesPrompt and at index 16
   * in attrIdsGravityMinHeight, so each of these constants is valid only with its own array.
   */
  public final static int index29From7f040032_attr7f04011b = 22;
  public final static int index29From7f040032_attr7f040154 = 25;
  public final static int index29From7f040032_attr7f040157 = 26;
  public final static int index29From7f040032_attr7f040188 = 27;
  public final static int index29From7f040032_attr7f040192 = 28;

  /**
   * Single-id set, so its TypedArray has one slot, index 0. The same id also opens
   * attrIdsLayoutWeight, where it is likewise at 0.
   */
  public final static int[] attrIdsLayoutGravity = new int[]{16842931};
  public final static int indexLayoutGravity_layoutGravity = 0;

  public final static int[] attrIdsMinWidth = new int[]{16843071};
  public final static int indexMinWidth_minWidth = 0;

  /**
   * Five of these six ids also appear in attrIds29From7f040032, but not always at the same
   * positions. For example, 2130968759 is at 3 here and 13 there, and 2130968978 is at 5 here and
   * 28 there.
   */
  public final static int[] attrIds6From7f040032 = new int[]{2130968626, 2130968627, 2130968661,
      2130968759, 2130968919, 2130968978};
  public final static int index6From7f040032_attr7f040032 = 0;
  /**
   * Index 2 holds 2130968661, the one id of this set that is absent from attrIds29From7f040032.
   */
  public final static int index6From7f040032_attr7f040055 = 2;
  public final static int index6From7f040032_attr7f0400b7 = 3;
  public final static int index6From7f040032_attr7f040157 = 4;
  public final static int index6From7f040032_attr7f040192 = 5;

  /**
   * Two ascending ids, so a TypedArray built from this array has slots 0 and 1.
   */
  public final static int[] attrIds2From7f04009a = new int[]{2130968730, 2130968772};

  /**
   * Seven ids, each named by a constant below, numbered 0 to 6 in array order. The id 16842994 at
   * slot 0 is also at slot 1 of attrIdsInflatedId.
   */
  public final static int[] attrIdsLayout = new int[]{16842994, 2130968647, 2130968822, 2130968823,
      2130968838, 2130968899, 2130968900};
  public final static int indexLayout_layout = 0;
  public final static int indexLayout_attr7f040047 = 1;
  public final static int indexLayout_attr7f0400f6 = 2;
  public final static int indexLayout_attr7f0400f7 = 3;
  public final static int indexLayout_attr7f040106 = 4;
  public final static int indexLayout_attr7f040143 = 5;
  public final static int indexLayout_attr7f040144 = 6;

  /**
   * Position 0 (16843033) has no constant, so the named indexes start at 1.
   */
  public final static int[] attrIdsSrc = new int[]{16843033, 2130968906, 2130968966, 2130968967};
  public final static int indexSrc_attr7f04014a = 1;
  public final static int indexSrc_attr7f040186 = 2;
  public final static int indexSrc_attr7f040187 = 3;

  /**
   * The id 16843074 at slot 0 reappears at slot 2 of attrIdsTextOnOff. The three ids after it are
   * consecutive, 2130968963 to 2130968965, matching indexes 1 to 3.
   */
  public final static int[] attrIdsThumb = new int[]{16843074, 2130968963, 2130968964, 2130968965};
  public final static int indexThumb_thumb = 0;
  public final static int indexThumb_attr7f040183 = 1;
  public final static int indexThumb_attr7f040184 = 2;
  public final static int indexThumb_attr7f040185 = 3;

  /**
   * The seven slots follow ascending id order. That is why the constants named drawableStart and
   * drawableEnd come last, at 5 and 6, rather than beside drawableLeft and drawableRight.
   */
  public final static int[] attrIdsDrawables = new int[]{16842804, 16843117, 16843118, 16843119,
      16843120, 16843666, 16843667};
  public final static int indexDrawables_textAppearance = 0;
  public final static int indexDrawables_drawableTop = 1;
  public final static int indexDrawables_drawableBottom = 2;
  public final static int indexDrawables_drawableLeft = 3;
  public final static int indexDrawables_drawableRight = 4;
  public final static int indexDrawables_drawableStart = 5;
  public final static int indexDrawables_drawableEnd = 6;

  /**
   * Shares 16842804 at slot 0 with attrIdsDrawables. Its last two ids, 2130968746 and 2130968941
   * at slots 6 and 7, also end attrIdsTextStyle, at slots 11 and 12.
   */
  public final static int[] attrIdsTextAppearance = new int[]{16842804, 2130968621, 2130968622,
      2130968623, 2130968624, 2130968625, 2130968746, 2130968941};
  /**
   * Constants cover only slots 1 to 5, which hold the consecutive ids 2130968621 to 2130968625.
   * Slots 0, 6 and 7 are still filled in the TypedArray.
   */
  public final static int indexTextAppearance_attr7f04002d = 1;
  public final static int indexTextAppearance_attr7f04002e = 2;
  public final static int indexTextAppearance_attr7f04002f = 3;
  public final static int indexTextAppearance_attr7f040030 = 4;
  public final static int indexTextAppearance_attr7f040031 = 5;

  /**
   * The largest set: 119 ascending ids with valid indexes 0 to 118. Only the first two ids are
   * below 2130968576, so every id from slot 2 on is above it.
   */
  public final static int[] attrIdsWindowIsFloating = new int[]{16842839, 16842926, 2130968576,
      2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
      2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593,
      2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601,
      2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968609, 2130968610, 2130968611,
      2130968612, 2130968613, 2130968620, 2130968638, 2130968641, 2130968642, 2130968643, 2130968644,
      2130968645, 2130968648, 2130968649, 2130968658, 2130968659, 2130968667, 2130968668, 2130968669,
      2130968670, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968705,
      2130968712, 2130968713, 2130968716, 2130968718, 2130968722, 2130968723, 2130968724, 2130968725,
      2130968726, 2130968764, 2130968770, 2130968820, 2130968821, 2130968824, 2130968825, 2130968826,
      2130968827, 2130968828, 2130968829, 2130968830, 2130968850, 2130968851, 2130968852, 2130968858,
      2130968860, 2130968867, 2130968874, 2130968875, 2130968876, 2130968892, 2130968893, 2130968894,
      2130968895, 2130968903, 2130968904, 2130968923, 2130968942, 2130968943, 2130968944, 2130968945,
      2130968946, 2130968947, 2130968948, 2130968949, 2130968950, 2130968952, 2130968980, 2130968981,
      2130968982, 2130968983, 2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130968997,
      2130968998, 2130968999, 2130969000, 2130969001};
  public final static int indexWindowIsFloating_windowIsFloating = 0;
  public final static int indexWindowIsFloating_windowAnimationStyle = 1;
  /**
   * Index 79 holds 2130968850, the id just after the run 2130968827 to 2130968830 at slots 75 to
   * 78.
   */
  public final static int indexWindowIsFloating_attr7f040112 = 79;
  /**
   * Slots 109 to 118 hold the ten consecutive ids 2130968992 through 2130969001 that end the
   * array. Each constant from here down is therefore one more than the one before, and the last,
   * 118, is the array length minus one.
   */
  public final static int indexWindowIsFloating_attr7f0401a0 = 109;
  public final static int indexWindowIsFloating_attr7f0401a1 = 110;
  public final static int indexWindowIsFloating_attr7f0401a2 = 111;
  public final static int indexWindowIsFloating_attr7f0401a3 = 112;
  public final static int indexWindowIsFloating_attr7f0401a4 = 113;
  public final static int indexWindowIsFloating_attr7f0401a5 = 114;
  public final static int indexWindowIsFloating_attr7f0401a6 = 115;
  public final static int indexWindowIsFloating_attr7f0401a7 = 116;
  public final static int indexWindowIsFloating_attr7f0401a8 = 117;
  public final static int indexWindowIsFloating_attr7f0401a9 = 118;

  /**
   * Single-id set, so its TypedArray has exactly one slot, index 0.
   */
  public final static int[] attrIdsOnly7f040027 = new int[]{2130968615};
  public final static int indexOnly7f040027_attr7f040027 = 0;

  public final static int[] attrIdsColorAlpha = new int[]{16843173, 16843551, 2130968616};
  public final static int indexColorAlpha_color = 0;
  public final static int indexColorAlpha_alpha = 1;
  public final static int indexColorAlpha_attr7f040028 = 2;

  public final static int[] attrIdsButton = new int[]{16843015, 2130968650, 2130968651};
  public final static int indexButton_button = 0;
  public final static int indexButton_attr7f04004a = 1;
  public final static int indexButton_attr7f04004b = 2;

  /**
   * Eight ascending ids, filling slots 0 to 7 of the resulting TypedArray.
   */
  public final static int[] attrIds8From7f04002a = new int[]{2130968618, 2130968619, 2130968631,
      2130968666, 2130968720, 2130968756, 2130968902, 2130968954};

  /**
   * Six consecutive ids, 2130968747 through 2130968752, so slot n holds 2130968747 plus n. For
   * example, slot 4 holds 2130968751.
   */
  public final static int[] attrIds6From7f0400ab = new int[]{2130968747, 2130968748, 2130968749,
      2130968750, 2130968751, 2130968752};

  /**
   * Three ids below 2130968576 come before three above it. Ascending order then puts 2130968745 at
   * slot 3, ahead of 2130968753 and 2130968754 at slots 4 and 5.
   */
  public final static int[] attrIdsFont = new int[]{16844082, 16844083, 16844095, 2130968745,
      2130968753, 2130968754};

  /**
   * Nine ids, indexed 0 to 8. The id 16842927 at slot 0 is also slot 0 of attrIdsGravityMinHeight,
   * and 2130968715 at slot 5 is slot 11 of attrIds29From7f040032.
   */
  public final static int[] attrIdsOrientation = new int[]{16842927, 16842948, 16843046, 16843047,
      16843048, 2130968715, 2130968717, 2130968835, 2130968897};
  public final static int indexOrientation_gravity = 0;
  public final static int indexOrientation_orientation = 1;
  public final static int indexOrientation_baselineAligned = 2;
  public final static int indexOrientation_baselineAlignedChildIndex = 3;
  public final static int indexOrientation_weightSum = 4;
  public final static int indexOrientation_attr7f04008b = 5;
  public final static int indexOrientation_attr7f04008d = 6;
  public final static int indexOrientation_attr7f040103 = 7;
  public final static int indexOrientation_attr7f040141 = 8;

  /**
   * Slots 1 and 2 (16842996 and 16842997) have no constant, which is why the weight constant is 3
   * and not 1.
   */
  public final static int[] attrIdsLayoutWeight = new int[]{16842931, 16842996, 16842997, 16843137};
  public final static int indexLayoutWeight_layoutGravity = 0;
  public final static int indexLayoutWeight_layoutWeight = 3;

  public final static int[] attrIdsDropDownOffsets = new int[]{16843436, 16843437};
  public final static int indexDropDownOffsets_dropDownHorizontalOffset = 0;
  public final static int indexDropDownOffsets_dropDownVerticalOffset = 1;

  /**
   * Six ids. The id 16842960 sits at slot 1 here, slot 2 of attrIdsTitleCondensed and slot 0 of
   * attrIdsInflatedId, so each id constant must match the array it is read with.
   */
  public final static int[] attrIdsCheckableBehavior = new int[]{16842766, 16842960, 16843156,
      16843230, 16843231, 16843232};
  public final static int indexCheckableBehavior_enabled = 0;
  public final static int indexCheckableBehavior_id = 1;
  public final static int indexCheckableBehavior_visible = 2;
  public final static int indexCheckableBehavior_menuCategory = 3;
  public final static int indexCheckableBehavior_orderInCategory = 4;
  public final static int indexCheckableBehavior_checkableBehavior = 5;

  /**
   * Twenty-three ascending ids, with every slot from 0 to 22 named below. The thirteen ids below
   * 2130968576 fill slots 0 to 12, and the ten higher ids take slots 13 to 22.
   */
  public final static int[] attrIdsTitleCondensed = new int[]{16842754, 16842766, 16842960,
      16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237,
      16843375, 2130968589, 2130968607, 2130968608, 2130968617, 2130968692, 2130968767, 2130968768,
      2130968843, 2130968896, 2130968984};
  public final static int indexTitleCondensed_icon = 0;
  public final static int indexTitleCondensed_enabled = 1;
  public final static int indexTitleCondensed_id = 2;
  public final static int indexTitleCondensed_checked = 3;
  public final static int indexTitleCondensed_visible = 4;
  public final static int indexTitleCondensed_menuCategory = 5;
  public final static int indexTitleCondensed_orderInCategory = 6;
  public final static int indexTitleCondensed_title = 7;
  public final static int indexTitleCondensed_titleCondensed = 8;
  public final static int indexTitleCondensed_alphabeticShortcut = 9;
  public final static int indexTitleCondensed_numericShortcut = 10;
  public final static int indexTitleCondensed_checkable = 11;
  public final static int indexTitleCondensed_onClick = 12;
  public final static int indexTitleCondensed_attr7f04000d = 13;
  public final static int indexTitleCondensed_attr7f04001f = 14;
  public final static int indexTitleCondensed_attr7f040020 = 15;
  public final static int indexTitleCondensed_attr7f040029 = 16;
  public final static int indexTitleCondensed_attr7f040074 = 17;
  public final static int indexTitleCondensed_attr7f0400bf = 18;
  public final static int indexTitleCondensed_attr7f0400c0 = 19;
  public final static int indexTitleCondensed_attr7f04010b = 20;
  public final static int indexTitleCondensed_attr7f040140 = 21;
  public final static int indexTitleCondensed_attr7f040198 = 22;

  /**
   * Nine ids. Slot 0 holds 16842926, which is slot 1 of attrIdsWindowIsFloating. Only slots 1, 5,
   * 7 and 8 have constants, and the others still take space, so 7 and 8 point at the two ids above
   * 2130968576.
   */
  public final static int[] attrIdsWindowAnimationStyle = new int[]{16842926, 16843052, 16843053,
      16843054, 16843055, 16843056, 16843057, 2130968861, 2130968914};
  public final static int indexWindowAnimationStyle_android0101012c = 1;
  public final static int indexWindowAnimationStyle_android01010130 = 5;
  public final static int indexWindowAnimationStyle_attr7f04011d = 7;
  public final static int indexWindowAnimationStyle_attr7f040152 = 8;

  /**
   * The id 16843126 at slot 0 is also slot 1 of attrIdsEntriesPrompt. Slot 1 has no constant here,
   * so the second constant is 2.
   */
  public final static int[] attrIdsPopupAnimationStyle = new int[]{16843126, 16843465, 2130968845};
  public final static int indexPopupAnimationStyle_popupBackground = 0;
  public final static int indexPopupAnimationStyle_attr7f04010d = 2;

  public final static int[] attrIdsOnly7f04014c = new int[]{2130968908};

  /**
   * The ids 2130968846 and 2130968849 are not consecutive, yet their indexes are 0 and 1. A slot
   * depends on the id's position in the array, not on its value.
   */
  public final static int[] attrIds2From7f04010e = new int[]{2130968846, 2130968849};
  public final static int index2From7f04010e_attr7f04010e = 0;
  public final static int index2From7f04010e_attr7f040111 = 1;

  /**
   * Seventeen ascending ids in slots 0 to 16, with the four ids below 2130968576 taking slots 0 to
   * 3. The id 16842970 at slot 0 is also slot 1 of attrIdsThemeFocusable.
   */
  public final static int[] attrIdsImeOptions = new int[]{16842970, 16843039, 16843296, 16843364,
      2130968660, 2130968691, 2130968711, 2130968757, 2130968769, 2130968801, 2130968865, 2130968866,
      2130968890, 2130968891, 2130968915, 2130968920, 2130968991};

  public final static int[] attrIdsEntriesPrompt = new int[]{16842930, 16843126, 16843131, 16843362,
      2130968859};
  public final static int indexEntriesPrompt_entries = 0;
  public final static int indexEntriesPrompt_popupBackground = 1;
  public final static int indexEntriesPrompt_prompt = 2;
  public final static int indexEntriesPrompt_dropDownWidth = 3;
  public final static int indexEntriesPrompt_attr7f04011b = 4;

  /**
   * Fourteen ascending ids in slots 0 to 13. The id 16843074 at slot 2 is slot 0 of attrIdsThumb.
   */
  public final static int[] attrIdsTextOnOff = new int[]{16843044, 16843045, 16843074, 2130968898,
      2130968905, 2130968921, 2130968922, 2130968924, 2130968958, 2130968959, 2130968960, 2130968985,
      2130968987, 2130968988};

  /**
   * Thirteen ids, with constants running 0 to 12 in array order. The fontFamily constant is 10
   * because 16843692 is the largest of the eleven ids below 2130968576.
   */
  public final static int[] attrIdsTextStyle = new int[]{16842901, 16842902, 16842903, 16842904,
      16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 2130968746, 2130968941};
  public final static int indexTextStyle_textSize = 0;
  public final static int indexTextStyle_typeface = 1;
  public final static int indexTextStyle_textStyle = 2;
  public final static int indexTextStyle_textColor = 3;
  public final static int indexTextStyle_textColorHint = 4;
  public final static int indexTextStyle_textColorLink = 5;
  public final static int indexTextStyle_shadowColor = 6;
  public final static int indexTextStyle_shadowDx = 7;
  public final static int indexTextStyle_shadowDy = 8;
  public final static int indexTextStyle_shadowRadius = 9;
  public final static int indexTextStyle_fontFamily = 10;
  /**
   * These last two slots hold the same ids as slots 6 and 7 of attrIdsTextAppearance. The shift of
   * five comes from the extra low ids before them in this set.
   */
  public final static int indexTextStyle_attr7f0400aa = 11;
  public final static int indexTextStyle_attr7f04016d = 12;

  /**
   * Twenty-nine ids, like attrIds29From7f040032, but a different set. Both contain 2130968693 to
   * 2130968698, at slots 3 to 8 there and 5 to 10 here, so the two families of constants cannot be
   * swapped.
   */
  public final static int[] attrIdsGravityMinHeight = new int[]{16842927, 16843072, 2130968646,
      2130968662, 2130968663, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698,
      2130968831, 2130968832, 2130968834, 2130968840, 2130968841, 2130968859, 2130968916, 2130968917,
      2130968918, 2130968968, 2130968970, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975,
      2130968976, 2130968977};
  public final static int indexGravityMinHeight_gravity = 0;
  /**
   * Slot 1 (16843072) has no constant, so the named indexes resume at 2.
   */
  public final static int indexGravityMinHeight_attr7f040046 = 2;
  public final static int indexGravityMinHeight_attr7f040056 = 3;
  public final static int indexGravityMinHeight_attr7f040057 = 4;
  public final static int indexGravityMinHeight_attr7f040075 = 5;
  public final static int indexGravityMinHeight_attr7f040076 = 6;
  public final static int indexGravityMinHeight_attr7f040077 = 7;
  public final static int indexGravityMinHeight_attr7f040078 = 8;
  public final static int indexGravityMinHeight_attr7f040079 = 9;
  public final static int indexGravityMinHeight_attr7f04007a = 10;
  public final static int indexGravityMinHeight_attr7f0400ff = 11;
  public final static int indexGravityMinHeight_attr7f040100 = 12;
  public final static int indexGravityMinHeight_attr7f040102 = 13;
  public final static int indexGravityMinHeight_attr7f040108 = 14;
  public final static int indexGravityMinHeight_attr7f040109 = 15;
  /**
   * Index 16 holds 2130968859, the same id that indexes 22 and 4 name in attrIds29From7f040032 and
   * attrIdsEntriesPrompt.
   */
  public final static int indexGravityMinHeight_attr7f04011b = 16;
  public final static int indexGravityMinHeight_attr7f040154 = 17;
  public final static int indexGravityMinHeight_attr7f040155 = 18;
  public final static int indexGravityMinHeight_attr7f040156 = 19;
  public final static int indexGravityMinHeight_attr7f040188 = 20;
  public final static int indexGravityMinHeight_attr7f04018a = 21;
  public final static int indexGravityMinHeight_attr7f04018b = 22;
  public final static int indexGravityMinHeight_attr7f04018c = 23;
  public final static int indexGravityMinHeight_attr7f04018d = 24;
  public final static int indexGravityMinHeight_attr7f04018e = 25;
  public final static int indexGravityMinHeight_attr7f04018f = 26;
  public final static int indexGravityMinHeight_attr7f040190 = 27;
  public final static int indexGravityMinHeight_attr7f040191 = 28;

  /**
   * Five ids, but only slots 0 and 4 are named. Slots 1 to 3 still hold values in the TypedArray.
   */
  public final static int[] attrIdsThemeFocusable = new int[]{16842752, 16842970, 2130968847,
      2130968848, 2130968953};
  public final static int indexThemeFocusable_theme = 0;
  public final static int indexThemeFocusable_attr7f040179 = 4;

  /**
   * Three ascending ids, named 0 to 2. The two higher ids, 2130968629 and 2130968630, are
   * consecutive.
   */
  public final static int[] attrIdsBackground = new int[]{16842964, 2130968629, 2130968630};
  public final static int indexBackground_background = 0;
  public final static int indexBackground_attr7f040035 = 1;
  public final static int indexBackground_attr7f040036 = 2;

  /**
   * Three ids below 2130968576, each named, in slots 0 to 2. The id 16842994 at slot 1 is slot 0
   * of attrIdsLayout, and 16842960 at slot 0 also appears in attrIdsCheckableBehavior and
   * attrIdsTitleCondensed.
   */
  public final static int[] attrIdsInflatedId = new int[]{16842960, 16842994, 16842995};
  public final static int indexInflatedId_id = 0;
  public final static int indexInflatedId_layout = 1;
  public final static int indexInflatedId_inflatedId = 2;
}
