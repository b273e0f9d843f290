/*
 * Holds a 3x3 double matrix, built with one value on its diagonal and zeros elsewhere.
 */
package com.soldarex.vdf.core.glm;

@SuppressWarnings("WeakerAccess")
public class Mat3 {

    public double transform[][];


    public Mat3(double initial) {


        transform = new double[][]{
                {initial, 0, 0},
                {0, initial, 0},
                {0, 0, initial}
        };
    }

}
