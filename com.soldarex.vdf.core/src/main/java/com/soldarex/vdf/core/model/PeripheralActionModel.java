/*
 * Holds a registry of peripheral actions, action sets and categories, each in its own TreeMap
 * keyed by name or by category path, so the getters that return arrays list entries in sorted key
 * order. Callers register objects with the add methods and look them up by the same key. Adding a
 * second object under an existing key replaces the first. toString walks the categories and then
 * reports any registered action that no category lists.
 */
package com.soldarex.vdf.core.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PeripheralActionModel {

	private Map<String, PeripheralActionCategory> categories;
	private Map<String, PeripheralAction> actions;
	private Map<String, PeripheralActionSet> actionSets;

	public PeripheralActionModel() {
		categories = new TreeMap<String, PeripheralActionCategory>();
		actions = new TreeMap<String, PeripheralAction>();
		actionSets = new TreeMap<String, PeripheralActionSet>();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		Set<String> seenActions = new HashSet<String>();
		// Category lines come out in path order, each followed by its actions. Every action name
		// seen here is recorded so the second loop can find actions added through addAction that
		// no category lists.
		for (Map.Entry<String, PeripheralActionCategory> catEntry : categories.entrySet()) {
			sb.append(catEntry.getKey()).append(":");
			for (PeripheralAction action : catEntry.getValue().getActions()) {
				seenActions.add(action.getName());
				sb.append(' ').append(action);
			}
			sb.append('\n');
		}

		boolean sawUnknown = false;
		for (String actionName : actions.keySet()) {
			if (!seenActions.contains(actionName)) {
				// The heading is written once, just before the first uncategorized name; if every
				// action is categorized, nothing more is appended.
				if (!sawUnknown) {
					sb.append("Uncategorized actions:");
					sawUnknown = true;
				}
				sb.append(' ').append(actionName);
			}
		}

		return sb.toString();
	}

	public PeripheralAction getAction(String name) {
		return actions.get(name);
	}

	public PeripheralAction[] getActions() {
		return actions.values().toArray(new PeripheralAction[actions.size()]);
	}

	public String[] getCategories() {
		return categories.keySet().toArray(new String[categories.size()]);
	}

	public void addAction(PeripheralAction action) {
		actions.put(action.getName(), action);
	}

	public void addActionSet(PeripheralActionSet actionSet) {
		actionSets.put(actionSet.getName(), actionSet);
	}

	public PeripheralActionSet getActionSet(String name) {
		return actionSets.get(name);
	}

	public void addCategory(PeripheralActionCategory category) {
		categories.put(category.getPath(), category);
	}

	public PeripheralActionCategory getCategory(String categoryPath) {
		return categories.get(categoryPath);
	}

	/**
	 * An unknown path yields an empty array rather than null, so callers can iterate the result
	 * without a check.
	 */
	public PeripheralAction[] getActionsForCategory(String categoryPath) {
		PeripheralActionCategory category = categories.get(categoryPath);
		if (category != null) {
			return category.getActions();
		}
		return new PeripheralAction[0];
	}

}
