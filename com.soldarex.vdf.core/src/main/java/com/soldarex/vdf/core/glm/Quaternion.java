/*
 * Represents a rotation as a quaternion with public w, x, y, z components, built either directly
 * or from Euler angles in radians. toMat3 turns it into a Mat3, which convertToEulerAnglesXYZ
 * reads back into angles and then runs through Vec3's degree filter; toString relies on that same
 * path. conjugate, divideBy, inverse and multiply each return a new quaternion and leave this one
 * unchanged, and exclude combines inverse and multiply to express one rotation relative to
 * another.
 */
package com.soldarex.vdf.core.glm;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;


@SuppressWarnings("unused")
public class Quaternion {

    public double x;
    public double y;
    public double z;
    public double w;

    public Quaternion(double w, double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    // eulerAngles are expected in radians
    public Quaternion(Vec3 eulerAngles) {
        // Half-angle cosines and sines are used because a quaternion encodes a rotation through
        // cos(a/2) and sin(a/2) terms; with all angles zero this gives w=1 and x=y=z=0.
        Vec3 c = new Vec3(cos(eulerAngles.x * 0.5), cos(eulerAngles.y * 0.5), cos(eulerAngles.z * 0.5));
        Vec3 s = new Vec3(sin(eulerAngles.x * 0.5), sin(eulerAngles.y * 0.5), sin(eulerAngles.z * 0.5));

        w = c.x * c.y * c.z + s.x * s.y * s.z;
        x = s.x * c.y * c.z - c.x * s.y * s.z;
        y = c.x * s.y * c.z + s.x * c.y * s.z;
        z = c.x * c.y * s.z - s.x * s.y * c.z;
    }


    public Mat3 toMat3() {
        // Starts as the identity matrix, though all nine entries are overwritten below.
        Mat3 Result = new Mat3(1);

        double qxx = x * x;
        double qyy = y * y;
        double qzz = z * z;
        double qxz = x * z;
        double qxy = x * y;
        double qyz = y * z;
        double qwx = w * x;
        double qwy = w * y;
        double qwz = w * z;

        // These formulas give a proper rotation matrix only for a unit quaternion; for w=1,
        // x=y=z=0 the diagonal is 1 and every off-diagonal entry is 0.
        Result.transform[0][0] = 1 - 2 * (qyy + qzz);
        Result.transform[0][1] = 2 * (qxy + qwz);
        Result.transform[0][2] = 2 * (qxz - qwy);

        Result.transform[1][0] = 2 * (qxy - qwz);
        Result.transform[1][1] = 1 - 2 * (qxx + qzz);
        Result.transform[1][2] = 2 * (qyz + qwx);

        Result.transform[2][0] = 2 * (qxz + qwy);
        Result.transform[2][1] = 2 * (qyz - qwx);
        Result.transform[2][2] = 1 - 2 * (qxx + qyy);
        return Result;
    }

    public Vec3 convertToEulerAnglesXYZ() {
        Mat3 mat = toMat3();

        double xAxis = atan2(mat.transform[1][2], mat.transform[2][2]);
        // cosYangle is never negative, so the atan2 below keeps yAxis within [-pi/2, pi/2].
        double cosYangle = sqrt((mat.transform[0][0] * mat.transform[0][0]) + (mat.transform[0][1] * mat.transform[0][1]));
        double yAxis = atan2(-mat.transform[0][2], cosYangle);
        double sinXangle = sin(xAxis);
        double cosXangle = cos(xAxis);
        double zAxis = atan2((sinXangle * mat.transform[2][0]) - (cosXangle * mat.transform[1][0]), (cosXangle * mat.transform[1][1]) - (sinXangle * mat.transform[2][1]));


        Vec3 returnAng = new Vec3(xAxis, yAxis, zAxis).toDegrees();
        Vec3 returnAngCopy = new Vec3(returnAng);

        // The reference is a copy of these same angles, taken before the filter wraps them, rather
        // than an earlier reading.
        returnAng.filterEulerValuesInDegrees(returnAngCopy);

        // The filter works in degrees, so the result is converted back to radians here.
        return returnAng.toRadians();
    }


    @Override
    public String toString() {

        // Appends the Euler angles in degrees, so every call runs the full matrix and filter
        // conversion.
        return "w=" + w + " x=" + x + " y=" + y + " z=" + z + " ==~ " + convertToEulerAnglesXYZ().toDegrees();
    }

    @Deprecated
    public Vec3 eulerAngles() {
        // Components come in pitch, yaw, roll order, each from its own formula rather than from
        // convertToEulerAnglesXYZ.
        return new Vec3(pitch(), yaw(), roll());
    }

    public double roll() {
        return atan2(2.0 * (x * y + w * z), w * w + x * x - y * y - z * z);
    }

    public double pitch() {
        return atan2(2.0 * (y * z + w * x), w * w - x * x - y * y + z * z);
    }

    public double yaw() {
        // Clamping keeps the asin argument in [-1, 1], since rounding can push it slightly past
        // and asin would then return NaN.
        return asin(clamp(-2.0 * (x * z - w * y), -1.0, 1.0));
    }


    private double clamp(double x, double min, double max) {
        // Limits x to [min, max]; for example clamp(1.0000001, -1, 1) gives 1.
        return min(max(x, min), max);
    }


    //########################## KOTLIN/CPP Operators ##############################

    public Quaternion conjugate() {
        // Negating the vector part gives the inverse rotation when the quaternion has unit length.
        return new Quaternion(w, -x, -y, -z);
    }

    public double dot(Quaternion b) {
        return w * b.w + x * b.x + y * b.y + z * b.z;
    }

    public Quaternion divideBy(double a) {
        return new Quaternion(this.w / a, this.x / a, this.y / a, this.z / a);
    }

    public Quaternion inverse() {
        // Dividing the conjugate by the squared norm (dot with itself) gives the inverse even for
        // non-unit quaternions; a zero quaternion yields NaN components.
        return conjugate().divideBy(dot(this));
    }

    public Quaternion multiply(Quaternion q) {
        final Quaternion p = this;
        // Hamilton product this*q; the order matters, so a.multiply(b) generally differs from
        // b.multiply(a).
        final double w = p.w * q.w - p.x * q.x - p.y * q.y - p.z * q.z;
        final double x = p.w * q.x + p.x * q.w + p.y * q.z - p.z * q.y;
        final double y = p.w * q.y + p.y * q.w + p.z * q.x - p.x * q.z;
        final double z = p.w * q.z + p.z * q.w + p.x * q.y - p.y * q.x;
        return new Quaternion(w, x, y, z);
    }

    // this rotation expressed relative to q: q^-1 * this
    public Quaternion exclude(Quaternion q) {
        // The inverse is taken of q, so q must not be the zero quaternion.
        return q.inverse().multiply(this);
    }



}
