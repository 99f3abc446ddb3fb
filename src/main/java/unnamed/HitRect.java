package unnamed;

/**
 * A rectangle used for hit tests and dirty areas; edges are inclusive, as in Widget.contains.
 */
public final class HitRect {

    public int x, y, width, height;

    public HitRect() {
    }

    public HitRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(int px, int py) {
        return x <= px && px <= x + width && y <= py && py <= y + height;
    }
}
