package com.soldarex.vdf.core.model;

import java.util.ArrayList;
import java.util.List;

/** groups the actions the server declares together in one action set */
public class PeripheralActionSet {

	/** action set key */
	private String name;
	private String label;
	/** Kept in insertion order */
	private List<PeripheralAction> actions = new ArrayList<>();

	public PeripheralActionSet(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public String getName() {
		return name;
	}

	/**
	 * No duplicate check: adding the same action twice lists it twice.
	 */
	public void addAction(PeripheralAction action) {
		actions.add(action);
	}
}
