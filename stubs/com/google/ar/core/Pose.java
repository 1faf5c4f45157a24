// Stand-in for ARCore (the device's AR service and camera), used to run the app off a phone.
package com.google.ar.core;

/** A rigid transform: rotate by the unit quaternion (x, y, z, w), then translate. */
public class Pose {
    public static final Pose IDENTITY = new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});

    private final float tx, ty, tz, qx, qy, qz, qw;

    public Pose(float[] translation, float[] rotation) {
        this(translation[0], translation[1], translation[2], rotation[0], rotation[1], rotation[2], rotation[3]);
    }

    // Every pose is normalised here, so chains of compose/inverse do not drift off unit length.
    private Pose(double tx, double ty, double tz, double qx, double qy, double qz, double qw) {
        double n = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (!(n > 0) || Double.isInfinite(n)) throw new IllegalArgumentException("rotation must be a non-zero quaternion");
        this.tx = (float) tx; this.ty = (float) ty; this.tz = (float) tz;
        this.qx = (float) (qx / n); this.qy = (float) (qy / n); this.qz = (float) (qz / n); this.qw = (float) (qw / n);
    }

    public static Pose makeTranslation(float[] t) { return new Pose(t[0], t[1], t[2], 0, 0, 0, 1); }

    /** this * rhs: maps p to this.transformPoint(rhs.transformPoint(p)). */
    public Pose compose(Pose rhs) {
        double[] t = rotate(rhs.tx, rhs.ty, rhs.tz);
        return new Pose(t[0] + tx, t[1] + ty, t[2] + tz,
                qw * rhs.qx + qx * rhs.qw + qy * rhs.qz - qz * rhs.qy,
                qw * rhs.qy - qx * rhs.qz + qy * rhs.qw + qz * rhs.qx,
                qw * rhs.qz + qx * rhs.qy - qy * rhs.qx + qz * rhs.qw,
                qw * rhs.qw - qx * rhs.qx - qy * rhs.qy - qz * rhs.qz);
    }

    /** The conjugate rotation, and the translation turned back by it and negated. */
    public Pose inverse() {
        Pose back = new Pose(0, 0, 0, -qx, -qy, -qz, qw);
        double[] t = back.rotate(tx, ty, tz);
        return new Pose(-t[0], -t[1], -t[2], -qx, -qy, -qz, qw);
    }

    public float[] transformPoint(float[] point) {
        double[] p = rotate(point[0], point[1], point[2]);
        return new float[] {(float) (p[0] + tx), (float) (p[1] + ty), (float) (p[2] + tz)};
    }

    public float[] getTranslation() { return new float[] {tx, ty, tz}; }

    public float[] getRotationQuaternion() { return new float[] {qx, qy, qz, qw}; }

    // v' = v + w*t + q x t with t = 2 (q x v): the unit-quaternion rotation without building a matrix.
    private double[] rotate(double vx, double vy, double vz) {
        double cx = 2 * (qy * vz - qz * vy), cy = 2 * (qz * vx - qx * vz), cz = 2 * (qx * vy - qy * vx);
        return new double[] {vx + qw * cx + (qy * cz - qz * cy),
                vy + qw * cy + (qz * cx - qx * cz),
                vz + qw * cz + (qx * cy - qy * cx)};
    }
}
