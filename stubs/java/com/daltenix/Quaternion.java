// Stand-in for the outside AR SDK (not ours): a rotation.
package com.daltenix;

/**
 * Holds x, y, z, w, or derives from a rotation matrix, branching on trace or largest diagonal
 * element so s stays large.
 */
public class Quaternion {
    public final double x, y, z, w;

    public Quaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * From the rotation part of a 4x4 column-major (OpenGL) matrix.
     */
    public Quaternion(float[] m) {
        double trace = m[0] + m[5] + m[10];
        double qx, qy, qz, qw;
        if (trace > 0) {
            double s = Math.sqrt(trace + 1.0) * 2;
            qw = 0.25 * s;
            qx = (m[6] - m[9]) / s;
            qy = (m[8] - m[2]) / s;
            qz = (m[1] - m[4]) / s;
        } else if (m[0] > m[5] && m[0] > m[10]) {
            double s = Math.sqrt(1.0 + m[0] - m[5] - m[10]) * 2;
            qw = (m[6] - m[9]) / s;
            qx = 0.25 * s;
            qy = (m[4] + m[1]) / s;
            qz = (m[8] + m[2]) / s;
        } else if (m[5] > m[10]) {
            double s = Math.sqrt(1.0 + m[5] - m[0] - m[10]) * 2;
            qw = (m[8] - m[2]) / s;
            qx = (m[4] + m[1]) / s;
            qy = 0.25 * s;
            qz = (m[9] + m[6]) / s;
        } else {
            double s = Math.sqrt(1.0 + m[10] - m[0] - m[5]) * 2;
            qw = (m[1] - m[4]) / s;
            qx = (m[8] + m[2]) / s;
            qy = (m[9] + m[6]) / s;
            qz = 0.25 * s;
        }
        x = qx;
        y = qy;
        z = qz;
        w = qw;
    }
}
