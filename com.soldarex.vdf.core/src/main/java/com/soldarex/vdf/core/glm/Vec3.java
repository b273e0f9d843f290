package com.soldarex.vdf.core.glm;

import static java.lang.Math.abs;
import static java.lang.Math.copySign;

@SuppressWarnings("WeakerAccess")
public class Vec3 {


    public double x;
    public double y;
    public double z;

    public Vec3() {

    }

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }


    public Vec3(Vec3 other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }


    public Vec3 toRadians() {

        return new Vec3(Math.toRadians(this.x), Math.toRadians(this.y), Math.toRadians(this.z));
    }

    public Vec3 toDegrees() {

        return new Vec3(Math.toDegrees(this.x), Math.toDegrees(this.y), Math.toDegrees(this.z));
    }

    @Override
    public String toString() {
        return "[x=" + x + ", y=" + y + ", z=" + z + "]";
    }


    /**
     * Java % keeps the sign of the dividend, so inputs below -180 stay below -180. For example,
     * -200 gives (-20 % 360) - 180 = -200.
     */
    public void clampEulerValuesInDegrees() {
        x = (x + 180) % 360 - 180;
        y = (y + 180) % 360 - 180;
        z = (z + 180) % 360 - 180;
    }

    static final public double EPSILON = 0.00001;


    /**
     * Filters euler values in degrees, fixing degenerate outputs and algebraically equivalent outputs for the same orientation.
     * @param lastEulerValuesInDegrees the reference the values are compared against to keep continuity, may be null
     */
    public void filterEulerValuesInDegrees(Vec3 lastEulerValuesInDegrees) {

        // This runs before the pole checks, so the 90-degree comparisons see values that have
        // already been shifted.
        clampEulerValuesInDegrees();

        //Consider that we are seeing degenerate flip in y = -90 or y = 90 (which are mathematically going to give us similar zAxis/xAxis rotations, and leave the x value arbitarily 0, in which case we adjust accordingly and set x to zero
        if (abs(y - 90) < EPSILON) {
            // At y = +90 only z - x is determined. The whole rotation is folded into z, then
            // wrapped back to within [-180, 180].
            z = z - x;
            if (z > 180) {
                z = z - 360.0;
            } else if (z < -180) {
                z = z + 360.0;
            }
            x = 0.0;
        } else if (abs(y + 90) < EPSILON) {
            // At y = -90 only z + x is determined, so the sum is folded into z.
            z = z + x;
            if (z > 180) {
                z = z - 360.0;
            } else if (z < -180) {
                z = z + 360.0;
            }
            x = 0.0;
        } else {

            if (lastEulerValuesInDegrees != null) {

                boolean xFlipped;
                //since x jumps a lot between prior value x = -179.7, and next value of x = 179.9
                if (abs(x - lastEulerValuesInDegrees.x) > 179.99999) {
                    xFlipped = true;
                } else {
                    xFlipped = false;
                }

                boolean zFlipped;
                //since z jumps a lot between prior value z = -179.7, and next value of z = 179.9
                if (abs(z - lastEulerValuesInDegrees.z) > 179.99999) {
                    zFlipped = true;
                } else {
                    zFlipped = false;
                }

                // (x+180, 180-y, z+180) describes the same orientation. It is applied only when
                // both x and z jumped, to restore continuity.
                if (xFlipped && zFlipped) {
                    x += copySign(1.0, -x) * 180.0;
                    z += copySign(1.0, -z) * 180.0;
                    // copySign keeps the sign of y. For example, y = 30 becomes 150, and y = -30
                    // becomes -150.
                    y = copySign(1.0, y) * (180.0 - abs(y));
                }

            }

        }
    }



}
