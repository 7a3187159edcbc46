/*
 * Stand-in for the Nokia UI API, which no registry serves: only what the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    
    /**
     * Draws the image like Graphics.drawImage, mirrored by FLIP_HORIZONTAL or turned
     * counter-clockwise by 90, 180 or 270.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
