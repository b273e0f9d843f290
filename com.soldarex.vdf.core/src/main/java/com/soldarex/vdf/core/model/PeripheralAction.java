package com.soldarex.vdf.core.model;

/**
 * An action a peripheral input can be bound to. Actions are ordered and compared by name, so
 * bindings of equal actions from different configurations line up.
 */
public class PeripheralAction implements Comparable<PeripheralAction> {

	private PeripheralActionModel model;
	/** category path; null for a placeholder of an unknown action */
	private String category;
	/**
	 * The full setting name, "Action-" prefix included: the model key and the name of the setting
	 * that holds the action's bindings.
	 */
	private String name;
	private String label;
	private String description;
	/** property type id, e.g. PropertyTypes.TYPE_ID_NAMED_MAP */
	private String type;
	/** set on a placeholder made for a setting whose action is not in the model */
	private boolean unknown;

	/**
	 * unknown starts false. A placeholder for an action missing from the model is marked
	 * afterwards with setUnknown.
	 */
	public PeripheralAction(PeripheralActionModel model, String category, String name, String label, String description,
			String type) {
		this.model = model;
		this.category = category;
		this.name = name;
		this.label = label;
		this.description = description;
		this.type = type;
	}

	/** @{inheritDoc} */
	@Override
	public String toString() {
		return name;
	}

	public PeripheralActionModel getModel() {
		return model;
	}

	public String getCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public String getSettingName() {
		return name;
	}

	public boolean isUnknown() {
		return unknown;
	}

	public void setUnknown(boolean unknown) {
		this.unknown = unknown;
	}

	@Override
	public int compareTo(PeripheralAction other) {
		// name must not be null. compareTo, equals and hashCode all read it, and the TreeMap in
		// PeripheralActionConfiguration orders actions by it.
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the name counts, so a placeholder equals a model action of the same name.
		return obj instanceof PeripheralAction && name.equals(((PeripheralAction) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
