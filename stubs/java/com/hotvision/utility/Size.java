// Stand-in for the vision engine's frame size (com.hotvision), which can't be had here.
package com.hotvision.utility;

public class Size {

    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
