/*
 * Applies one of a fixed set of four-shade palettes to the emulator by index. setColor reads a row
 * of four 24-bit colors, reorders the bytes of each through toBGR, and passes them with the enable
 * flag to EmuEngine. Valid indexes are 0 to 9; anything else throws an array index exception.
 */
package com.dormevex.utils;

import com.dormevex.engine.EmuEngine;

public class GBCustomPalette {
    
    private static final int[][] palettes = new int[][]{
        new int[]{0xd0d8d8, 0xa0a0a0, 0x707070, 0x101010},
        new int[]{0xf8ff70, 0xc0d540, 0x95ad20, 0x2b5403},
        new int[]{0xd0d8d8, 0x4682b4, 0x004477, 0x101010},
        new int[]{0xd0d8d8, 0xf08080, 0x79364a, 0x101010},
        new int[]{0xd0d8d8, 0xdeb887, 0xd2691e, 0x101010},
        new int[]{0xd0d8d8, 0xdeb887, 0x806040, 0x503010},
        new int[]{0xd0d8d8, 0x66cdaa, 0xa52a2a, 0x101010},
        new int[]{0xd0d8d8, 0x66cdaa, 0x006688, 0x101010},
        new int[]{0x101010, 0x707070, 0xa0a0a0, 0xd0d8d8},
        // none
        new int[]{0, 0, 0, 0},        
    };
    
    private static final int colorWhite = 0xd0d8d8;
    private static final int colorBlack = 0x101010;

    public static void setColor(int index){
        int[] colors = palettes[index];
        
        int colorW = toBGR(colors[0]);
        int colorL = toBGR(colors[1]);
        int colorD = toBGR(colors[2]);
        int colorB = toBGR(colors[3]);

        EmuEngine.setGBCCustomPalette(true, colorW, colorL, colorD, colorB);
    }

    private static int toBGR(int color){
        // Swaps the top and bottom bytes and keeps the middle one, so 0x123456 becomes 0x563412.
        return (((color & 0xff0000) >> 16) | ((color & 0xff00) | ((color & 0xff) << 16)));
    }
}
