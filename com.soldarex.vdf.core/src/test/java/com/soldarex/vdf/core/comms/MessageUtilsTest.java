/*
 * Checks that MessageUtils.classNameToProtobufTypeName maps a generated message class to its
 * protobuf type name, dropping the Java outer class VDSRequests.
 */
package com.soldarex.vdf.core.comms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ml.vds.VDSRequests.GetVersion;

class MessageUtilsTest {
	@Test
	void typeNameLeavesOutTheOuterClass() {
		assertEquals("ml.vds.GetVersion.Reply", MessageUtils.classNameToProtobufTypeName(GetVersion.Reply.class));
		// A builder gives the same name as its message class.
		assertEquals("ml.vds.GetVersion.Reply", MessageUtils.classNameToProtobufTypeName(GetVersion.Reply.newBuilder()));
	}
}
