/*
 * Computes default pixel rectangles for an on-screen gamepad, a top row of function buttons and
 * the game frame, and adjusts existing rectangles in place. A caller picks one of five dp size
 * presets by sizeStyle, and getDefaultLayout fills a Rect array indexed by the INDEX_* constants.
 * It lays out the pad first, choosing portrait or landscape by comparing width with height, then
 * the frame, then the function buttons, then the A/B combo rect. The frame size comes from the
 * engine's bitmap dimensions and the frame-scale mode. reviseRect, reviseHeight, reviseWidth and
 * reviseSize move or resize rects that already exist.
 */
package com.dormevex.layout;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

public class DefaultLayout {
    /**
     * Bounds in dp that reviseSize scales and then clamps a resized item's width to.
     */
    public static final int MIN_BUTTON_WIDTH = 24;
    public static final int MAX_BUTTON_WIDTH = 288;

    /**
     * Each dp group below feeds one DefLayout in defLayouts, from smallest to largest, in
     * VPAD_SIZE order.
     */
    protected static final int SMALLEST_DPAD_WIDTH = 112;
    protected static final int SMALLEST_BUTTON_WIDTH = 48;
    protected static final int SMALLEST_SBUTTON_WIDTH = 48;
    protected static final int SMALLEST_LRBUTTON_WIDTH = 56;
    protected static final int SMALLEST_FUNC_BUTTON_WIDTH = 24;
    protected static final int SMALLEST_MARGIN_WIDTH = 16;

    protected static final int SMALL_DPAD_WIDTH = 128;
    protected static final int SMALL_BUTTON_WIDTH = 56;
    protected static final int SMALL_SBUTTON_WIDTH = 56;
    protected static final int SMALL_LRBUTTON_WIDTH = 80;
    protected static final int SMALL_FUNC_BUTTON_WIDTH = 32;
    protected static final int SMALL_MARGIN_WIDTH = 16;

    protected static final int NORMAL_DPAD_WIDTH = 144;
    protected static final int NORMAL_BUTTON_WIDTH = 64;
    protected static final int NORMAL_SBUTTON_WIDTH = 64;
    protected static final int NORMAL_LRBUTTON_WIDTH = 88;
    protected static final int NORMAL_FUNC_BUTTON_WIDTH = 40;
    protected static final int NORMAL_MARGIN_WIDTH = 16;

    protected static final int LARGE_DPAD_WIDTH = 160;
    protected static final int LARGE_BUTTON_WIDTH = 72;
    protected static final int LARGE_SBUTTON_WIDTH = 72;
    protected static final int LARGE_LRBUTTON_WIDTH = 96;
    protected static final int LARGE_FUNC_BUTTON_WIDTH = 48;
    protected static final int LARGE_MARGIN_WIDTH = 16;

    protected static final int LARGEST_DPAD_WIDTH = 192;
    protected static final int LARGEST_BUTTON_WIDTH = 80;
    protected static final int LARGEST_SBUTTON_WIDTH = 80;
    protected static final int LARGEST_LRBUTTON_WIDTH = 112;
    protected static final int LARGEST_FUNC_BUTTON_WIDTH = 64;
    protected static final int LARGEST_MARGIN_WIDTH = 16;

    /**
     * These values are used directly as indices into defLayouts, so they must stay 0..4 and match
     * that array's order.
     */
    public static final int VPAD_SIZE_SMALLEST = 0;
    public static final int VPAD_SIZE_SMALL = 1;
    public static final int VPAD_SIZE_NORMAL = 2;
    public static final int VPAD_SIZE_LARGE = 3;
    public static final int VPAD_SIZE_LARGEST = 4;

    /**
     * The negative values are mode markers for fileFrameScale. getGameFrameSize treats any other
     * value as a literal multiplier of the bitmap size. The == comparisons on float are exact for
     * these small integral values.
     */
    public static final float FRAME_SCALE_AUTO = -1;
    public static final float FRAME_SCALE_FORCEFULLSCREEN = -2;
    public static final float FRAME_SCALE_AUTO_INT = -3;

    /**
     * Only consulted by getGameFrameSize when dispFlags bit 256 is set. ASPECT_RATIO_DEF keeps the
     * bitmap's own width.
     */
    public static final int ASPECT_RATIO_DEF = 0;
    public static final int ASPECT_RATIO_4_3 = 1;
    public static final int ASPECT_RATIO_16_9 = 2;

    public static final int LAYOUT_EDITMODE = 1;
    public static final int LAYOUT_UNIT = 1 << 3; //8

    /**
     * Used in pairs as reviseSize's anchorCorner, e.g. FLAG_RIGHT | FLAG_BOTTOM = 10 keeps the
     * bottom-right corner fixed.
     */
    public static final int FLAG_LEFT = 1 << 0; //1
    public static final int FLAG_RIGHT = 1 << 1; //2
    public static final int FLAG_TOP = 1 << 2; // 4
    public static final int FLAG_BOTTOM = 1 << 3; // 8

    protected static final int VPAD_STASEL_SPACE_PORTRAIT = 24;
    protected static final int VPAD_SIDE_MARGIN_VERTICAL = 16;
    protected static final int FUNC_BUTTON_SPACE = 52;
    protected static final int VPAD_START_TOP_MARGIN_PORTRAIT = 24;
    protected static final int VPAD_START_BOTTOM_MARGIN_PORTRAIT = 32;
    protected static final int VPAD_START_TOP_MARGIN_LANDSCAPE = 8;
    protected static final int VPAD_START_BOTTOM_MARGIN_LANDSCAPE = 8;
    protected static final int FRAME_TOP_MARGIN = 16;

    /**
     * Entry i names the item stored at INDEX_* value i, so order must track those constants.
     */
    public static final String[] ITEM_NAME = new String[]{"dpad", "button_a", "button_b", "start", "select", "button_l", "button_r", "button_ab",
            "menu", "game_frame", "quick_save", "quick_load", "fast_forward", "button_x", "button_y", "button_yb"};

    /**
     * Rect arrays passed to getDefaultLayout need this many slots, because the layout writes every
     * index from 0 to 15.
     */
    public static final int MAX_RECT = 16;
    public static final int INDEX_BUTTON_DPAD = 0;
    public static final int INDEX_BUTTON_A = 1;
    public static final int INDEX_BUTTON_B = 2;
    public static final int INDEX_BUTTON_START = 3;
    public static final int INDEX_BUTTON_SELECT = 4;
    public static final int INDEX_BUTTON_L = 5;
    public static final int INDEX_BUTTON_R = 6;
    public static final int INDEX_BUTTON_AB = 7;
    public static final int INDEX_BUTTON_MENU = 8;
    public static final int INDEX_GAME_FRAME = 9;
    public static final int INDEX_QUICK_SAVE = 10;
    public static final int INDEX_QUICK_LOAD = 11;
    public static final int INDEX_FAST_FORWARD = 12;
    public static final int INDEX_BUTTON_X = 13;
    public static final int INDEX_BUTTON_Y = 14;
    public static final int INDEX_BUTTON_YB = 15;


    /**
     * One size preset in dp. Its methods convert to pixels with fromDP on each call, so the same
     * preset serves any density scale.
     */
    private static class DefLayout {
        // All units are in dp
        int mDpadWidth;
        int mButtonWidth;
        int mSSButtonWidth; // Start/Select button
        int mLRButtonWidth;
        int mFuncButtonWidth;
        int mMarginWidth;

        private DefLayout(int dpadWidth, int buttonWidth, int ssbuttonWidth, int lrbuttonWidth, int funcButtonWidth, int marginWidth) {
            mDpadWidth = dpadWidth;
            mButtonWidth = buttonWidth;
            mSSButtonWidth = ssbuttonWidth;
            mLRButtonWidth = lrbuttonWidth;
            mFuncButtonWidth = funcButtonWidth;
            mMarginWidth = marginWidth;
        }

        /**
         * Order matters. The pad layout must run first so that rects A and B exist when
         * getCustomABYB replaces the thin AB bar with a box midway between them. The frame's top
         * is passed as the function-button width plus margin in pixels, which places it below the
         * top button row in the modes that keep that top.
         */
        private void getDefaultLayout(Rect[] rects, int screenWidth, int screenHeight, float scale, float fileFrameScale, int aspectRatio, int dispFlags) {
            getVpadLayout(rects, screenWidth, screenHeight, scale, dispFlags);
            getGameFrameLayout(rects, screenWidth, screenHeight, fileFrameScale, aspectRatio, fromDP(mFuncButtonWidth + mMarginWidth, scale), dispFlags);
            getFuncButtonLayout(rects, screenWidth, screenHeight, scale);
            getCustomABYB(rects[INDEX_BUTTON_A], rects[INDEX_BUTTON_B], rects[INDEX_BUTTON_AB]);
        }

        private Rect getItemDefaultSize(int index, float scale, int dispFlags) {
            // L/R widths are zero unless dispFlags bit 64 is set, and X/Y widths are zero unless
            // bit 32 is set. A zero width yields an empty Rect(0, 0, 0, 0).
            int lrButtonWidth = flagOn(dispFlags, 64) ? mLRButtonWidth : 0;
            int xyButtonWidth = flagOn(dispFlags, 32) ? mButtonWidth : 0;
            switch (index) {
                case INDEX_BUTTON_DPAD:
                    int w = fromDP(mDpadWidth, scale);
                    return new Rect(0, 0, w, w);
                case INDEX_BUTTON_A:
                case INDEX_BUTTON_B:
                    w = fromDP(mButtonWidth, scale);
                    return new Rect(0, 0, w, w);
                case INDEX_BUTTON_L:
                case INDEX_BUTTON_R:
                    w = fromDP(lrButtonWidth, scale);
                    // The height is a third of the width. For NORMAL at scale 2.0 the width is 176
                    // and the height 58.
                    return new Rect(0, 0, w, getLRButtonHeight(w));
                case INDEX_BUTTON_START:
                case INDEX_BUTTON_SELECT:
                    w = fromDP(mSSButtonWidth, scale);
                    return new Rect(0, 0, w, getSSButtonHeight(w));
                case INDEX_BUTTON_X:
                case INDEX_BUTTON_Y:
                    w = fromDP(xyButtonWidth, scale);
                    return new Rect(0, 0, w, w);
                case INDEX_BUTTON_MENU:
                case INDEX_QUICK_SAVE:
                case INDEX_QUICK_LOAD:
                case INDEX_FAST_FORWARD:
                    w = fromDP(mFuncButtonWidth, scale);
                    return new Rect(0, 0, w, w);
            }
            // Indices without a default size (game frame, AB, YB) get an empty rect.
            return new Rect();
        }

        /**
         * All four buttons sit on the row at y = 0: quick save and quick load at the left, fast
         * forward and menu mirrored at the right. For NORMAL at scale 2.0 on a 1080-wide screen,
         * with width 80 and gap 104: save is 0..80, load is 184..264, fast forward is 816..896 and
         * menu is 1000..1080.
         */
        private void getFuncButtonLayout(Rect[] rects, int screenWidth, int screenHeight, float scale) {
            int buttonWidth = fromDP(mFuncButtonWidth, scale);
            int space = (int) (FUNC_BUTTON_SPACE * scale);
            int top = 0;
            rects[INDEX_QUICK_SAVE] = new Rect(0, top, buttonWidth, top + buttonWidth);
            rects[INDEX_QUICK_LOAD] = new Rect(buttonWidth + space, top, 2 * buttonWidth + space, top + buttonWidth);
            rects[INDEX_FAST_FORWARD] = new Rect(screenWidth - 2 * buttonWidth - space, top, screenWidth - buttonWidth - space, top + buttonWidth);
            rects[INDEX_BUTTON_MENU] = new Rect(screenWidth - buttonWidth, top, screenWidth, top + buttonWidth);
        }

        /**
         * Reserves a bottom strip of buttonAreaHeight for start/select and stacks the pad above
         * it. For NORMAL at scale 2.0 on 1080x1920: dpad 288, margin 32, button 128, side 32,
         * start/select 128x42. The strip is 42+64+48 = 154, so the dpad spans y 1478..1766.
         */
        private int getVPadLayoutForPortrait(Rect[] rects, int screenWidth, int screenHeight, float scale, int dispFlags) {
            int dpadSize = fromDP(mDpadWidth, scale);
            int margin = fromDP(mMarginWidth, scale);
            int buttonWidth = fromDP(mButtonWidth, scale);
            int sideMargin = fromDP(VPAD_SIDE_MARGIN_VERTICAL, scale);
            int startBottomMargin = fromDP(VPAD_START_BOTTOM_MARGIN_PORTRAIT, scale);
            int startTopMargin = fromDP(VPAD_START_TOP_MARGIN_PORTRAIT, scale);
            int startSpace = fromDP(VPAD_STASEL_SPACE_PORTRAIT, scale);

            int ssButtonWidth = fromDP(mSSButtonWidth, scale);
            int ssButtonHeight = getSSButtonHeight(ssButtonWidth);

            // The strip is the start/select height plus the margins above and below it, and every
            // upper item is raised by this amount.
            int buttonAreaHeight = ssButtonHeight + startBottomMargin + startTopMargin;

            int xyButtonWidth = fromDP(flagOn(dispFlags, 32) ? mButtonWidth : 0, scale);
            int lrButtonWidth = fromDP(flagOn(dispFlags, 64) ? mLRButtonWidth : 0, scale);
            int lrButtonHeight = getLRButtonHeight(lrButtonWidth);

            // D-Pad
            int dpadTop = screenHeight - dpadSize - buttonAreaHeight;
            // The dpad's bottom edge sits on the top of the start/select strip.
            rects[INDEX_BUTTON_DPAD] = new Rect(sideMargin, dpadTop, sideMargin + dpadSize, dpadTop + dpadSize);

            // Start/Select button
            int centerX = screenWidth / 2;
            int halfSpace = startSpace / 2;
            // Select and start are mirrored about the screen centre, separated by startSpace. In
            // the example, select is 388..516 and start 564..692, both at y 1814..1856.
            int selectLeft = centerX - halfSpace - ssButtonWidth;
            int ssTop = screenHeight - startBottomMargin - ssButtonHeight;
            int ssBottom = ssTop + ssButtonHeight;
            rects[INDEX_BUTTON_SELECT] = new Rect(selectLeft, ssTop, selectLeft + ssButtonWidth, ssBottom);
            int startLeft = centerX + halfSpace;
            rects[INDEX_BUTTON_START] = new Rect(startLeft, ssTop, startLeft + ssButtonWidth, ssBottom);

            // Button
            int buttonLeft = screenWidth - buttonWidth - sideMargin;
            int buttonRight = buttonLeft + buttonWidth;
            // lowerTop and upperBottom are measured from the screen bottom and are then shifted up
            // by buttonAreaHeight. In the example, A is 1478..1606, the AB bar 1606..1638 (one
            // margin high) and B 1638..1766, so B's bottom lines up with the dpad's.
            int lowerTop = screenHeight - buttonWidth;
            int upperBottom = lowerTop - margin;
            int aTop = upperBottom - buttonWidth - buttonAreaHeight;
            rects[INDEX_BUTTON_A] = new Rect(buttonLeft, aTop, buttonRight, aTop + buttonWidth);
            if (xyButtonWidth != 0) {
                int xLeft = buttonLeft - xyButtonWidth - sideMargin;
                // Bottom-aligns X with A when their sizes differ; with equal sizes the offset is
                // zero. X sits one side margin left of A, at x 760..888 in the example.
                int xTop = aTop + (buttonWidth - xyButtonWidth);
                rects[INDEX_BUTTON_X] = new Rect(xLeft, xTop, xLeft + xyButtonWidth, xTop + xyButtonWidth);
            } else {
                rects[INDEX_BUTTON_X] = new Rect();
            }

            int abTop = upperBottom - buttonAreaHeight;
            rects[INDEX_BUTTON_AB] = new Rect(buttonLeft, abTop, buttonRight, abTop + margin);

            int bTop = lowerTop - buttonAreaHeight;
            rects[INDEX_BUTTON_B] = new Rect(buttonLeft, bTop, buttonRight, bTop + buttonWidth);
            if (xyButtonWidth != 0) {
                int yLeft = buttonLeft - xyButtonWidth - sideMargin;
                rects[INDEX_BUTTON_Y] = new Rect(yLeft, bTop, yLeft + xyButtonWidth, bTop + xyButtonWidth);
            } else {
                rects[INDEX_BUTTON_Y] = new Rect();
            }

            // YB is reset first so it stays empty when X/Y are hidden, since getCustomABYB is not
            // called in that case.
            rects[INDEX_BUTTON_YB] = new Rect();
            if (xyButtonWidth != 0) {
                getCustomABYB(rects[INDEX_BUTTON_Y], rects[INDEX_BUTTON_B], rects[INDEX_BUTTON_YB]);
            }

            // L & R button
            if (lrButtonWidth != 0) {
                // L and R are placed above the dpad with two margins between them. In the example,
                // with height 58, lrTop = 1920-58-64-288-154 = 1356.
                int lrTop = screenHeight - lrButtonHeight - margin * 2 - dpadSize - buttonAreaHeight;
                int lrBottom = lrTop + lrButtonHeight;
                rects[INDEX_BUTTON_L] = new Rect(sideMargin, lrTop, sideMargin + lrButtonWidth, lrBottom);
                int rLeft = screenWidth - lrButtonWidth - sideMargin;
                rects[INDEX_BUTTON_R] = new Rect(rLeft, lrTop, rLeft + lrButtonWidth, lrBottom);
                return screenHeight - ssButtonHeight - margin - dpadSize - buttonAreaHeight - margin;
            }
            // Hidden L/R still get empty rects so that no slot is left null.
            rects[INDEX_BUTTON_L] = new Rect();
            rects[INDEX_BUTTON_R] = new Rect();
            return dpadTop - margin;
        }

        /**
         * Puts start/select along the bottom edge and places the dpad and face buttons above them,
         * with their bottoms one side margin above dpadBottom. For NORMAL at scale 2.0 on
         * 1920x1080: ssTop = 1022 and dpadBottom = 1006, so the dpad is 686..974. A is 686..814,
         * the AB bar 814..846 and B 846..974. This variant always returns screenHeight.
         */
        private int getVPadLayoutForLandscape(Rect[] rects, int screenWidth, int screenHeight, float scale, int dispFlags) {
            int dpadSize = fromDP(mDpadWidth, scale);
            int margin = fromDP(mMarginWidth, scale);
            int buttonWidth = fromDP(mButtonWidth, scale);
            int sideMargin = fromDP(VPAD_SIDE_MARGIN_VERTICAL, scale);
            int startBottomMargin = fromDP(VPAD_START_BOTTOM_MARGIN_LANDSCAPE, scale);
            int startTopMargin = fromDP(VPAD_START_TOP_MARGIN_LANDSCAPE, scale);

            int ssButtonWidth = fromDP(mSSButtonWidth, scale);
            int ssButtonHeight = getSSButtonHeight(ssButtonWidth);

            int ssTop = screenHeight - startBottomMargin - ssButtonHeight;
            int dpadBottom = ssTop - startTopMargin;

            int xyButtonWidth = fromDP(flagOn(dispFlags, 32) ? mButtonWidth : 0, scale);
            int lrButtonWidth = fromDP(flagOn(dispFlags, 64) ? mLRButtonWidth : 0, scale);
            int lrButtonHeight = getLRButtonHeight(lrButtonWidth);

            // D-Pad
            int dpadTop = dpadBottom - dpadSize - sideMargin;
            rects[INDEX_BUTTON_DPAD] = new Rect(sideMargin, dpadTop, sideMargin + dpadSize, dpadTop + dpadSize);

            // Start/Select button
            int selectLeft = dpadSize / 3 * 2 + sideMargin;
            int ssBottom = ssTop + ssButtonHeight;
            rects[INDEX_BUTTON_SELECT] = new Rect(selectLeft, ssTop, selectLeft + ssButtonWidth, ssBottom);
            int startLeft = screenWidth - selectLeft - ssButtonWidth;
            rects[INDEX_BUTTON_START] = new Rect(startLeft, ssTop, startLeft + ssButtonWidth, ssBottom);

            // Button
            int buttonLeft = screenWidth - buttonWidth - sideMargin;
            int buttonRight = buttonLeft + buttonWidth;
            int lowerTop = dpadBottom - buttonWidth;
            int upperBottom = lowerTop - margin;
            int aTop = upperBottom - buttonWidth - sideMargin;
            rects[INDEX_BUTTON_A] = new Rect(buttonLeft, aTop, buttonRight, aTop + buttonWidth);
            if (xyButtonWidth != 0) {
                int xLeft = buttonLeft - xyButtonWidth - sideMargin;
                int xTop = aTop + (buttonWidth - xyButtonWidth);
                rects[INDEX_BUTTON_X] = new Rect(xLeft, xTop, xLeft + xyButtonWidth, xTop + xyButtonWidth);
            } else {
                rects[INDEX_BUTTON_X] = new Rect();
            }

            int abTop = upperBottom - sideMargin;
            rects[INDEX_BUTTON_AB] = new Rect(buttonLeft, abTop, buttonRight, abTop + margin);

            int bTop = lowerTop - sideMargin;
            rects[INDEX_BUTTON_B] = new Rect(buttonLeft, bTop, buttonRight, bTop + buttonWidth);
            if (xyButtonWidth != 0) {
                int yLeft = buttonLeft - xyButtonWidth - sideMargin;
                rects[INDEX_BUTTON_Y] = new Rect(yLeft, bTop, yLeft + xyButtonWidth, bTop + xyButtonWidth);
            } else {
                rects[INDEX_BUTTON_Y] = new Rect();
            }

            rects[INDEX_BUTTON_YB] = new Rect();
            if(xyButtonWidth != 0){
                getCustomABYB(rects[INDEX_BUTTON_Y],rects[INDEX_BUTTON_B],rects[INDEX_BUTTON_YB]);
            }

            // L & R button
            if (lrButtonWidth != 0) {
                // The same stacking as portrait but relative to dpadBottom. In the example, lrTop
                // = 1006-58-64-288-32 = 564.
                int lrTop = dpadBottom - lrButtonHeight - margin * 2 - dpadSize - sideMargin;
                int lrBottom = lrTop + lrButtonHeight;
                rects[INDEX_BUTTON_L] = new Rect(sideMargin, lrTop, sideMargin + lrButtonWidth, lrBottom);
                int rLeft = screenWidth - lrButtonWidth - sideMargin;
                rects[INDEX_BUTTON_R] = new Rect(rLeft, lrTop, rLeft + lrButtonWidth, lrBottom);
            } else {
                rects[INDEX_BUTTON_L] = new Rect();
                rects[INDEX_BUTTON_R] = new Rect();
            }

            return screenHeight;
        }

        private int getVpadLayout(Rect[] rects, int screenWidth, int screenHeight, float scale, int dispFlags) {
            int bottom = 0;
            // A square screen falls to the landscape branch.
            if (screenWidth < screenHeight) {// Portrait
                bottom = getVPadLayoutForPortrait(rects, screenWidth, screenHeight, scale, dispFlags);
            } else {// Landscape
                bottom = getVPadLayoutForLandscape(rects, screenWidth, screenHeight, scale, dispFlags);
            }
            return bottom;
        }

        /**
         * Centres the frame horizontally in every mode except forced fullscreen. It centres
         * vertically only on landscape or square screens. On portrait screens it keeps the passed
         * top (below the function row) unless the mode is forced fullscreen.
         */
        private static void getGameFrameLayout(Rect[] rects, int screenWidth, int screenHeight, float fileFrameScale, int aspectRatio, int top, int dispFlags) {
            Rect frameSize = getGameFrameSize(screenWidth, screenHeight, fileFrameScale, aspectRatio, dispFlags);

            int left = 0;

            if (fileFrameScale == FRAME_SCALE_AUTO) {
                if (screenWidth < screenHeight) {// Portrait
                    left = (screenWidth - frameSize.width()) / 2;
                } else {// Landscape
                    left = (screenWidth - frameSize.width()) / 2;
                    top = (screenHeight - frameSize.height()) / 2;
                }
            } else if (fileFrameScale == FRAME_SCALE_FORCEFULLSCREEN) {
                top = 0;
                left = 0;
            } else {
                left = (screenWidth - frameSize.width()) / 2;
                if (screenWidth >= screenHeight) {
                    top = (screenHeight - frameSize.height()) / 2;
                }
            }

            // A frame taller than the screen would get a negative centred top, so top is clamped
            // to 0. left is not clamped and goes negative for a frame wider than the screen.
            if (top < 0) {
                top = 0;
            }
            rects[INDEX_GAME_FRAME] = new Rect(left, top, left + frameSize.width(), top + frameSize.height());
        }
    }

    /**
     * Starts from the engine bitmap selected by index, which is 1 when dispFlags bit 128 or bit 1
     * is set and 0 otherwise. It then returns a rect at (0, 0) sized according to the
     * fileFrameScale mode.
     */
    public static Rect getGameFrameSize(int screenWidth, int screenHeight, float fileFrameScale, int aspectRatio, int dispFlags) {
        Rect frameSize = new Rect();
        int index = 0;

        if (flagOn(dispFlags, 128)) {
            index = 1;
        }
        index = flagOn(dispFlags, 1) ? 1 : index;

        int width = EmuEngine.getBitmapWidth(index);
        int height = EmuEngine.getBitmapHeight(index);

        // Recomputes the width from the height, e.g. a height of 224 at 16:9 gives 224*16/9 = 398
        // (truncated).
        if (flagOn(dispFlags, 256)) {
            switch (aspectRatio) {
                case ASPECT_RATIO_16_9:
                    width = height * 16 / 9;
                    break;
                case ASPECT_RATIO_4_3:
                    width = height * 4 / 3;
                    break;
            }
        }

        // Scales to fit while keeping the ratio. On portrait it fills the width if the derived
        // height fits; on landscape it fills the height unless the width overflows. For a 256x224
        // bitmap, 1080x1920 gives 1080x945 and 1920x1080 gives 1234x1080.
        if (fileFrameScale == FRAME_SCALE_AUTO) {
            int heightauto = screenWidth * height / width;
            int widthauto = width * screenHeight / height;
            if (screenWidth < screenHeight) {// Portrait
                if (heightauto <= screenHeight) {
                    frameSize = new Rect(0, 0, screenWidth, heightauto);
                } else {
                    frameSize = new Rect(0, 0, widthauto, screenHeight);
                }
            } else {// Landscape
                if (widthauto > screenWidth) {
                    frameSize = new Rect(0, 0, screenWidth, heightauto);
                } else {
                    frameSize = new Rect(0, 0, widthauto, screenHeight);
                }
            }
        } else if (fileFrameScale == FRAME_SCALE_FORCEFULLSCREEN) {
            frameSize = new Rect(0, 0, screenWidth, screenHeight);
        } else if (fileFrameScale == FRAME_SCALE_AUTO_INT) {
            // wbin and hbin are the largest integer multiples, up to 99, that fit the width and
            // the height. Each stays 1 even if a single copy does not fit. For 256x224 on
            // 1920x1080, wbin = 7 and hbin = 4. Landscape picks 1024x896 because the height-based
            // width 1024 fits.
            int wbin = 1;
            for (int i = 1; i < 100; i++) {
                if (i * width <= screenWidth) {
                    wbin = i;
                } else {
                    break;
                }
            }
            int widthauto = wbin * width;
            int heightauto = wbin * height;
            int hbin = 1;
            for (int i = 1; i < 100; i++) {
                if (i * height <= screenHeight) {
                    hbin = i;
                } else {
                    break;
                }
            }
            int widthauto2 = hbin * width;
            int heightauto2 = hbin * height;
            if (screenWidth < screenHeight) {// Portrait
                if (heightauto <= screenHeight) {
                    frameSize = new Rect(0, 0, widthauto, heightauto);
                } else {
                    frameSize = new Rect(0, 0, widthauto2, heightauto2);
                }
            } else {// Landscape
                if (widthauto2 > screenWidth) {
                    frameSize = new Rect(0, 0, widthauto, heightauto);
                } else {
                    frameSize = new Rect(0, 0, widthauto2, heightauto2);
                }
            }
        } else {
            // A literal multiplier, truncated: 3.0 on 256x224 gives 768x672.
            int widthauto = (int) (width * fileFrameScale);
            int heightauto = (int) (height * fileFrameScale);
            frameSize = new Rect(0, 0, widthauto, heightauto);
        }
        return frameSize;
    }

    /**
     * Indexed by sizeStyle (VPAD_SIZE_*). A sizeStyle outside 0..4 makes the callers throw
     * ArrayIndexOutOfBoundsException.
     */
    private static DefLayout[] defLayouts = new DefLayout[]{
            new DefLayout(SMALLEST_DPAD_WIDTH, SMALLEST_BUTTON_WIDTH, SMALLEST_SBUTTON_WIDTH,
                    SMALLEST_LRBUTTON_WIDTH, SMALLEST_FUNC_BUTTON_WIDTH, SMALLEST_MARGIN_WIDTH),
            new DefLayout(SMALL_DPAD_WIDTH, SMALL_BUTTON_WIDTH, SMALL_SBUTTON_WIDTH,
                    SMALL_LRBUTTON_WIDTH, SMALL_FUNC_BUTTON_WIDTH, SMALL_MARGIN_WIDTH),
            new DefLayout(NORMAL_DPAD_WIDTH, NORMAL_BUTTON_WIDTH, NORMAL_SBUTTON_WIDTH,
                    NORMAL_LRBUTTON_WIDTH, NORMAL_FUNC_BUTTON_WIDTH, NORMAL_MARGIN_WIDTH),
            new DefLayout(LARGE_DPAD_WIDTH, LARGE_BUTTON_WIDTH, LARGE_SBUTTON_WIDTH,
                    LARGE_LRBUTTON_WIDTH, LARGE_FUNC_BUTTON_WIDTH, LARGE_MARGIN_WIDTH),
            new DefLayout(LARGEST_DPAD_WIDTH, LARGEST_BUTTON_WIDTH, LARGEST_SBUTTON_WIDTH,
                    LARGEST_LRBUTTON_WIDTH, LARGEST_FUNC_BUTTON_WIDTH, LARGEST_MARGIN_WIDTH),
    };

    protected static void getDefaultLayout(Rect[] rects, int screenWidth, int screenHeight, float scale, float fileFrameScale, int aspectRatio, int sizeStyle, int dispFlags) {
        defLayouts[sizeStyle].getDefaultLayout(rects, screenWidth, screenHeight, scale, fileFrameScale, aspectRatio, dispFlags);
    }

    /**
     * Truncated third of the width, e.g. 176 gives 58. getSSButtonHeight uses the same ratio.
     */
    private static int getLRButtonHeight(int buttonWidth) {
        return buttonWidth / 3;
    }

    private static int getSSButtonHeight(int buttonWidth) {
        return buttonWidth / 3;
    }

    /**
     * Truncates toward zero: 40 dp at scale 2.625 becomes 105, not 105.0 rounded.
     */
    public static int fromDP(int dp, float scale) {
        return (int) (dp * scale);
    }

    /**
     * True if any bit of flag is set in flags, so a multi-bit flag matches on a partial overlap.
     */
    public static boolean flagOn(int flags, int flag) {
        return (flags & flag) != 0;
    }

    public static Rect getItemDefaultSize(int index, int sizeStyle, float scale, int dispFlags) {
        return defLayouts[sizeStyle].getItemDefaultSize(index, scale, dispFlags);
    }

    /**
     * Moves a rect into the screen while keeping its size; an empty rect is left untouched. A rect
     * that fits is shifted just enough, e.g. 1000..1100 on a 1080-wide screen moves by 20 to
     * 980..1080. A rect larger than the screen is shifted so that it starts at 0, or so that its
     * right or bottom edge reaches the screen edge.
     */
    public static void reviseRect(int screenWidth, int screenHeight, Rect rect) {
        if (rect.isEmpty()) {
            return;
        }
        if (rect.width() <= screenWidth) {
            if (rect.right > screenWidth) {
                int diff = rect.right - screenWidth;
                rect.left -= diff;
                rect.right -= diff;
            } else if (rect.left < 0) {
                int diff = -rect.left;
                rect.left = 0;
                rect.right += diff;
            }
        } else {
            if (rect.left > 0) {
                int diff = rect.left;
                rect.left = 0;
                rect.right -= diff;
            } else if (rect.right < screenWidth) {
                int diff = rect.right - screenWidth;
                rect.left -= diff;
                rect.right -= diff;
            }
        }
        if (rect.height() <= screenHeight) {
            if (rect.bottom > screenHeight) {
                int diff = rect.bottom - screenHeight;
                rect.top -= diff;
                rect.bottom -= diff;
            }
            // This check is separate from the bottom check rather than an else branch. Because the
            // height fits, it only acts when the rect was above the top to begin with.
            if (rect.top < 0) {
                int diff = -rect.top;
                rect.top = 0;
                rect.bottom += diff;
            }
        } else {
            if (rect.top > 0) {
                int diff = rect.top;
                rect.top = 0;
                rect.bottom -= diff;
            } else if (rect.bottom < screenHeight) {
                int diff = rect.bottom - screenHeight;
                rect.top -= diff;
                rect.bottom -= diff;
            }
        }
    }

    /**
     * Finds the vertical extent of all non-empty items except the menu and the game frame. It then
     * shifts every non-empty item except the menu, game frame included. Null or empty entries are
     * skipped. If none remain, top stays at MAX_VALUE, no case matches and nothing moves.
     */
    public static void reviseHeight(int screenHeight, int gap, int itemLimit, Rect[] rects) {
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        for (int i = 0; i < rects.length; i++) {
            if (i == INDEX_BUTTON_MENU || i == INDEX_GAME_FRAME) {
                continue;
            }
            if (rects[i] == null || rects[i].isEmpty()) {
                continue;
            }
            if (rects[i].top < top) {
                top = rects[i].top;
            }
            if (rects[i].bottom > bottom) {
                bottom = rects[i].bottom;
            }
        }
        // bottomOffset and bottomGap cancel out, so top - bottomOffset - bottomGap equals top +
        // screenHeight - gap. With screenHeight 1920 and gap 16, an item at 100 would be moved to
        // 2004.
        int bottomGap = gap - bottom;
        int topOffset = 0 - top;
        int bottomOffset = bottom - screenHeight;

        for (int i = 0; i < rects.length; i++) {
            if (i == INDEX_BUTTON_MENU) {
                continue;
            }
            if (rects[i] == null || rects[i].isEmpty()) {
                continue;
            }
            // When the items span more than the screen, an item moves only if its new top stays
            // below the overall top. Otherwise the set is pushed down by -top when it starts above
            // 0, or moved by screenHeight - gap when it ends below the screen.
            if (bottom - top > screenHeight) {
                if (rects[i].top - bottomOffset - bottomGap > top) {
                    rects[i].offsetTo(rects[i].left, rects[i].top - bottomOffset - bottomGap);
                }
            } else if (top < 0) {
                rects[i].offsetTo(rects[i].left, rects[i].top + topOffset);
            } else if (bottom > screenHeight) {
                rects[i].offsetTo(rects[i].left, rects[i].top - bottomOffset - bottomGap);
            }
        }
    }

    /**
     * The same steps as reviseHeight on the horizontal axis. The menu and the game frame are left
     * out of the extent, and only the menu is left unmoved.
     */
    public static void reviseWidth(int screenWidth, int gap, int itemLimit, Rect[] rects) {
        int left = Integer.MAX_VALUE;
        int right = 0;
        for (int i = 0; i < rects.length; i++) {
            if (i == INDEX_BUTTON_MENU || i == INDEX_GAME_FRAME) {
                continue;
            }
            if (rects[i] == null || rects[i].isEmpty()) {
                continue;
            }
            if (rects[i].left < left) {
                left = rects[i].left;
            }
            if (rects[i].right > right) {
                right = rects[i].right;
            }
        }
        // As in reviseHeight, the shift reduces to left + screenWidth - gap, independent of the
        // measured right edge.
        int rightGap = gap - right;
        int leftOffset = 0 - left;
        int rightOffset = right - screenWidth;

        for (int i = 0; i < rects.length; i++) {
            if (i == INDEX_BUTTON_MENU) {
                continue;
            }
            if (rects[i] == null || rects[i].isEmpty()) {
                continue;
            }
            if (right - left > screenWidth) {
                if (rects[i].left - rightOffset - rightGap > left) {
                    rects[i].offsetTo(rects[i].left - rightOffset - rightGap, rects[i].top);
                }
            } else if (left < 0) {
                rects[i].offsetTo(rects[i].left + leftOffset, rects[i].top);
            } else if (right > screenWidth) {
                rects[i].offsetTo(rects[i].left - rightOffset - rightGap, rects[i].top);
            }
        }
    }

    /**
     * Clamps the rect's width to a scaled min/max and resizes it while keeping the corner named by
     * anchorCorner fixed. buttonmax is rounded down to a multiple of gap, so gap must be non-zero.
     * Example: scale 2.0, gap 8 gives buttonmaxgap 576, buttonmax 576, buttonmin 48 - 0 = 48.
     */
    public static void reviseSize(Rect rect, int index, int anchorCorner, int gap, float scale) {
        int buttonmaxgap = (int) (MAX_BUTTON_WIDTH * scale);
        int buttonmax = buttonmaxgap - buttonmaxgap % gap;
        int buttonmingap = (int) (MIN_BUTTON_WIDTH * scale);
        // buttonmax is already a multiple of gap, so the subtracted term is always 0 and buttonmin
        // is just the scaled minimum.
        int buttonmin = buttonmingap - (buttonmax % gap);
        int width = rect.right - rect.left;
        if (width > buttonmax) {
            width = buttonmax;
        } else if (width < buttonmin) {
            width = buttonmin;
        }
        // Items are square except start/select and L/R, which are a third as tall as they are
        // wide.
        int height = width;
        if (index == INDEX_BUTTON_SELECT || index == INDEX_BUTTON_START) {
            height = getSSButtonHeight(width);
        } else if (index == INDEX_BUTTON_L || index == INDEX_BUTTON_R) {
            height = getLRButtonHeight(width);
        }
        // Only the four two-flag combinations resize. Any other anchorCorner leaves the rect
        // unchanged even though width and height were clamped.
        switch (anchorCorner) {
            case FLAG_LEFT | FLAG_TOP:
                rect.right = rect.left + width;
                rect.bottom = rect.top + height;
                break;
            case FLAG_RIGHT | FLAG_TOP:
                rect.left = rect.right - width;
                rect.bottom = rect.top + height;
                break;
            case FLAG_LEFT | FLAG_BOTTOM:
                rect.right = rect.left + width;
                rect.top = rect.bottom - height;
                break;
            case FLAG_RIGHT | FLAG_BOTTOM:
                rect.left = rect.right - width;
                rect.top = rect.bottom - height;
        }
    }

    /**
     * Writes into rectAB a rect centred midway between the centres of A and B, sized to their
     * average width and height. It is set empty if either input is empty. With A
     * 920,1478..1048,1606 and B 920,1638..1048,1766, the centre is (984, 1622) and the result is
     * 920,1558..1048,1686.
     */
    public static void getCustomABYB(Rect rectA, Rect rectB, Rect rectAB) {
        if (rectA.isEmpty() || rectB.isEmpty()) {
            rectAB.setEmpty();
            return;
        }
        int aX = (rectA.left + rectA.right) / 2;
        int aY = (rectA.top + rectA.bottom) / 2;
        int bX = (rectB.left + rectB.right) / 2;
        int bY = (rectB.top + rectB.bottom) / 2;
        int abCx = (aX + bX) / 2;
        int abCy = (aY + bY) / 2;
        int abWidth = (rectA.width() + rectB.width()) / 2;
        int abHeight = (rectA.height() + rectB.height()) / 2;

        // Odd sizes lose a pixel here, because each half-size is truncated separately.
        rectAB.left = abCx - abWidth / 2;
        rectAB.top = abCy - abHeight / 2;
        rectAB.right = abCx + abWidth / 2;
        rectAB.bottom = abCy + abHeight / 2;

        // The swaps keep left <= right and top <= bottom when an input rect has inverted edges and
        // the averaged size comes out negative.
        if (rectAB.left > rectAB.right) {
            int left = rectAB.left;
            rectAB.left = rectAB.right;
            rectAB.right = left;
        }
        if (rectAB.top > rectAB.bottom) {
            int top = rectAB.top;
            rectAB.top = rectAB.bottom;
            rectAB.bottom = top;
        }
    }
}
