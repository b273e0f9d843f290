/*
 * Holds a channel's name, label, type, default producer and visibility in public fields. Fields
 * that a constructor does not receive are set to "undefined", and visibility is set to true. The
 * five-argument constructor stores whatever it is given, including null.
 */
package com.soldarex.vdf.core.model;

/** Channel description in Virtual Devices */
public class ChannelDescriptor {

	public String channelName;
	public String channelLabel;
	public String channelType;
	public String defaultProducer;    // static producer
	
	/**
	 * Because this is a boxed Boolean, the five-argument constructor can leave it null, unlike the
	 * other two constructors.
	 */
	public Boolean userVisible;
	
	private final static String UNDEFINED = "undefined";
	
	public ChannelDescriptor()
	{
		channelName = UNDEFINED;
		channelLabel = UNDEFINED;
		channelType = UNDEFINED;
		defaultProducer = UNDEFINED;
		userVisible = true;
	}
	
	public ChannelDescriptor(String channelName, String channelLabel, String channelType, String defaultProducer, Boolean userVisible)
	{
		this.channelName = channelName;
		this.channelLabel = channelLabel;
		this.channelType = channelType;
		this.defaultProducer = defaultProducer;
		this.userVisible = userVisible;
	}
	
	public ChannelDescriptor(String channelName, String channelLabel, String channelType)
	{
		this(channelName, channelLabel, channelType, UNDEFINED, true);
	}
}
