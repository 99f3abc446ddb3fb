/*
 * Mutable pair of int coordinates, zero unless set.
 */
package unnamed;

public final class Point {
    public int x;
    public int y;

    public Point() {
        super();
    }

    public Point(int nx, int yn) {
        super();
        x = nx;
        y = yn;
    }

}
