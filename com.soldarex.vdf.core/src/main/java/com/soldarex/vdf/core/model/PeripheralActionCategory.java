/*
 * Collects the actions that share one category key under a display label. Actions are kept in the
 * order they are added, and getActions hands out a new array each call.
 */
package com.soldarex.vdf.core.model;

import java.util.ArrayList;
import java.util.List;

/** groups actions by category */
public class PeripheralActionCategory
{
    /** category key */
    private String path;
    private String label;
    private List<PeripheralAction> actions = new ArrayList<>();


    public PeripheralActionCategory(String path, String label)
    {
        this.path = path;
        this.label = label;
    }


    /** @{inheritDoc} */
    @Override
    public String toString()
    {
        return path + " ==> " + label + (actions.isEmpty() ? "" : " " + actions.size() + " actions");
    }


    public String getPath()
    {
        return path;
    }

    public String getLabel()
    {
        return this.label;
    }

    public PeripheralAction[] getActions()
    {
        return actions.toArray(new PeripheralAction[actions.size()]);
    }

    public void addAction(PeripheralAction action)
    {
        // Checked only when assertions are enabled; otherwise an action from another category is
        // accepted silently.
        assert path.equals(action.getCategory());
        actions.add(action);
    }
}
