// Stand-in for the vision engine's card edge flags (com.hotvision), which can't be had here:
// each flag is set when the card's side was found on that side of the card box.
package com.hotvision.utility;

public class Edges {

    public boolean left;
    public boolean top;
    public boolean right;
    public boolean bottom;

    public void setEdges(Edges other) {
        left = other.left;
        top = other.top;
        right = other.right;
        bottom = other.bottom;
    }

    public void setEmpty() {
        left = top = right = bottom = false;
    }
}
