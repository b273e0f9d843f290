/*
 * Converts Euler angles, given in degrees, to a Quaternion and back, and checks a quaternion's
 * product with its inverse. The cases are ordinary angles, a gimbal-lock case and that product.
 */
package com.soldarex.vdf.core.glm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Euler angles turned into a quaternion and back */
class QuaternionTest {

	private static final double TOLERANCE = 1e-9;

	@Test
	void eulerRoundTrip() {
		// The y values stay off ±90, so each triple should come back unchanged. { 179, 0.5, -179 }
		// puts x and z near the ±180 wrap.
		double[][] anglesInDegrees = {
				{ 0, 0, 0 }, { 30, 45, 60 }, { -120, 10, 170 }, { 89, -60, -45 }, { 179, 0.5, -179 } };
		for (double[] a : anglesInDegrees) {
			Vec3 euler = new Vec3(a[0], a[1], a[2]);
			Vec3 back = new Quaternion(euler.toRadians()).convertToEulerAnglesXYZ().toDegrees();
			assertEquals(euler.x, back.x, TOLERANCE, euler.toString());
			assertEquals(euler.y, back.y, TOLERANCE, euler.toString());
			assertEquals(euler.z, back.z, TOLERANCE, euler.toString());
		}
	}

	@Test
	void gimbalLockFoldsXIntoZ() {
		// At y = 90 only z - x is determined; x comes back as 0
		Vec3 back = new Quaternion(new Vec3(20, 90, 50).toRadians()).convertToEulerAnglesXYZ().toDegrees();
		assertEquals(0, back.x, 1e-6);
		assertEquals(90, back.y, 1e-6);
		// All of z - x = 50 - 20 = 30 ends up in z.
		assertEquals(30, back.z, 1e-6);
	}

	@Test
	void productWithInverseIsIdentity() {
		// These Vec3 values are taken as radians, since toRadians is not called.
		Quaternion q = new Quaternion(new Vec3(0.3, -0.7, 1.1));
		Quaternion id = q.multiply(q.inverse());
		assertEquals(1, id.w, TOLERANCE);
		assertEquals(0, id.x, TOLERANCE);
		assertEquals(0, id.y, TOLERANCE);
		assertEquals(0, id.z, TOLERANCE);
	}
}
