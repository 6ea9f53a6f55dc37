// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
// only the member the game calls, drawImage with an optional left-right mirror.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
