package com.soldarex.vdf.core.model;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ml.cfg.ConfigurationSettings.ConfigurationSetting;
import ml.cfg.ConfigurationSettings.NamedMap;
import ml.cfg.ConfigurationSettings.NamedMapFieldEntry;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/** maintains peripheral action configuration for a specific sparse device */
public class PeripheralActionConfiguration
{
    private static final String KeyCodePrefix = "KeyCode-"; // stripped from input labels
    private static final String KeypadPrefix = "KP_"; // shown as "Keypad " in input labels
    private static final String ModShiftTag = "Shift-";
    private static final String ModCtrlTag = "Ctrl-";
    private static final String ModAltTag = "Alt-";
    private static final String ModSuperTag = "Super-";

    private static Logger logger = LoggerCreator.createLogger(PeripheralActionConfiguration.class);
    private String sdevName;
    private PeripheralActionModel model;

    /**
     * Sorted map, so PeripheralAction must be Comparable; this ordering fixes the sequence that
     * bindingsEqual compares.
     */
    private Map<PeripheralAction, List<PeripheralActionBinding>> bindings = new TreeMap<>();

    private boolean dirty;

    /**
     * Filled from the "ActionInputLabels" setting; keys are base input names without modifier
     * tags.
     */
    private Map<String, String> actionInputLabels = new HashMap<String, String>();

    /**
     * Built lazily on the first label request and then reused.
     */
    private Pattern inputNamePattern;

    public PeripheralActionConfiguration(String sdevName, PeripheralActionModel model)
    {
        this.sdevName = sdevName;
        this.model = model;
        // A new configuration starts dirty, unlike a new binding.
        dirty = true;
    }

    /** @{inheritDoc} */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(bindings.size()).append(" bindings");

        for (Map.Entry<PeripheralAction, List<PeripheralActionBinding>> entry : bindings.entrySet())
        {
            sb.append('\n');
            sb.append(Arrays.toString(entry.getValue().toArray()));
        }

        return sb.toString();
    }


    /** @return true if the action binding sequence matches provided configuration */
    public boolean bindingsEqual(PeripheralActionConfiguration other)
    {
        if (other == null)
        {
            return false;
        }

        // Unknown actions are left out, so two configurations differing only in unknown actions
        // compare equal.
        PeripheralActionBinding[] myBindings = getFlatActionBindings(true);
        PeripheralActionBinding[] otherBindings = other.getFlatActionBindings(true);

        // Order-sensitive: equal bindings in a different order per action are not equal.
        return Arrays.equals(myBindings, otherBindings);
    }


    public String getDeviceName()
    {
        return sdevName;
    }


    /** set for changes that need to be saved */
    public boolean isDirty()
    {
        return dirty;
    }


    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }


    public PeripheralActionModel getModel()
    {
        return model;
    }


    /**
     * parse input settings; non-binding settings are ignored silently
     */
    public void parseFrom(List<ConfigurationSetting> settings)
    {
        if (settings == null)
        {
            return;
        }

        for (ConfigurationSetting setting : settings)
        {
            // Label settings must be handled before the generic path, since the binding parser
            // would reject this name anyway.
            if (setting.getName().equals("ActionInputLabels"))
            {
                fetchActionInputLabels(setting);
            }
            else
            {
                PeripheralActionBinding[] bindings = PeripheralActionBinding.parseFrom(this, setting);
                if (bindings != null && bindings.length > 0)
                {
                    // Replaces any earlier bindings of the same action, so a repeated setting
                    // keeps only the last one.
                    setBindingsForAction(bindings[0].getAction(), bindings);
                }
            }
        }
    }


    private void fetchActionInputLabels(ConfigurationSetting setting)
    {
        if (setting.getValue() == null || !setting.getValue().hasNamedMap())
        {
            logger.error("expected NamedMap for setting value " + setting.getName() + ", ignoring");
            return;
        }
        NamedMap namedMap = setting.getValue().getNamedMap();
        for (NamedMapFieldEntry ent : namedMap.getMapList())
        {
            if (!ent.getValue().hasStr())
            {
                logger.error("value of entry " + ent.getKey() + " in " + setting.getName() + " is not a String. Ignored.");
                continue;
            }

            actionInputLabels.put(ent.getKey(), ent.getValue().getStr());
        }
    }


    /**
     * @return the bindings of the given action; an empty binding list is registered if there was none
     */
    public PeripheralActionBinding[] getBindingsForAction(PeripheralAction action)
    {
        if (action == null)
        {
            logger.error("received null PeripheralAction");
            return null;
        }

        List<PeripheralActionBinding> abs = bindings.get(action);
        if (abs == null)
        {
            // Registering an empty list means merely asking for bindings adds a map entry, which
            // bindings.size() in toString then counts.
            abs = new ArrayList<>(1);

            bindings.put(action, abs);
        }

        return abs.toArray(new PeripheralActionBinding[abs.size()]);
    }


    public void setBindingsForAction(PeripheralAction action, PeripheralActionBinding[] actionBindings)
    {
        // The stored list is fixed-size and backed by the caller's array, so later changes to that
        // array show up here.
        bindings.put(action, Arrays.asList(actionBindings));
        dirty = true;
    }


    /**
     * @param onlyKnown if true, bindings of unknown actions are skipped
     * @return all bindings of all actions in a single array
     */
    public PeripheralActionBinding[] getFlatActionBindings(boolean onlyKnown)
    {
        List<PeripheralActionBinding> list = new ArrayList<>();

        for (List<PeripheralActionBinding> actionBindings : bindings.values())
        {
            // Empty lists come from getBindingsForAction registering an action without bindings.
            if (actionBindings.isEmpty())
            {
                continue;
            }

            // All bindings in a list share one action, so checking the first is enough.
            if (onlyKnown && actionBindings.get(0).getAction().isUnknown())
            {
                continue;
            }

            list.addAll(actionBindings);
        }

        return list.toArray(new PeripheralActionBinding[list.size()]);
    }


    /**
     * @return the actions that have at least one binding
     */
    public PeripheralAction[] getReferencedActions()
    {
        List<PeripheralAction> list = new ArrayList<>();

        for (List<PeripheralActionBinding> actionBindings : bindings.values())
        {
            if (actionBindings.isEmpty())
            {
                continue;
            }

            list.add(actionBindings.get(0).getAction());
        }

        return list.toArray(new PeripheralAction[list.size()]);

    }


    /**
     * Gets the label text according to super, ctrl, alt and shift, from given input name (i.e. KeyCode)
     * 
     * @param input is the input name for which the label is requested
     * @return the label text
     */
    public String getLabelForInput(String input)
    {
        // The input is split into its leading modifier tags and the base input. The base input is looked up in the
        // action input labels; if there is none, the KeyCode prefix is stripped and the keypad prefix is spelled out.
        if (this.inputNamePattern == null)
            this.inputNamePattern = Pattern
                    .compile(MessageFormat.format("((?:{0}|{1}|{2}|{3})*)(.*)", ModAltTag, ModCtrlTag, ModShiftTag, ModSuperTag));

        // The pattern matches any string, so matches() always succeeds; a null input throws.
        Matcher matcher = inputNamePattern.matcher(input);
        boolean success = matcher.matches();
        assert success;

        // Modifiers are kept verbatim, e.g. "Ctrl-Shift-KeyCode-KP_1" gives "Ctrl-Shift-" and
        // "KeyCode-KP_1", labelled "Ctrl-Shift-Keypad 1".
        String modifiers = matcher.group(1);
        String baseInput = matcher.group(2);

        String label = this.actionInputLabels.get(baseInput);
        if (label == null)
        {
            // replace removes the prefix anywhere in the name, not just at the start.
            label = baseInput.replace(KeyCodePrefix, "");
            label = label.replace(KeypadPrefix, "Keypad ");
        }

        label = modifiers + label;

        return label;
    }
}
