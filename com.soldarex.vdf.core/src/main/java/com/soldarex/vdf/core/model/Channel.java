/*
 * Pairs a channel descriptor with a numeric id and a producer or observer role. The
 * descriptor-only constructor gives id 0 and role Observor.
 */
package com.soldarex.vdf.core.model;

public class Channel {
	
	public enum ChannelRole { Producer, Observor };
	
	private int id;
	private ChannelRole role;
	private ChannelDescriptor descriptor;
	
	public Channel(int id, ChannelRole role, ChannelDescriptor descriptor) {
		this.id = id;
		this.role = role;
		this.descriptor = descriptor;
	}
	
	public Channel(ChannelDescriptor descriptor) {
		this(0, ChannelRole.Observor, descriptor);
	}
	
	public int getId() {
		return id;
	}
	
	public ChannelRole getRole() {
		return role;
	}
	
	public ChannelDescriptor getDescriptor() {
		return descriptor;
	}
}
