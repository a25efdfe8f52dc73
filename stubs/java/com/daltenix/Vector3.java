// Stand-in for the outside AR SDK (not ours): a position.
package com.daltenix;

public class Vector3 {
    public final double x, y, z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float[] toFloatArray() {
        return new float[]{(float) x, (float) y, (float) z};
    }
}
