/*
 * Holds one named, typed setting and converts it between three forms: a protobuf
 * ConfigurationSettings Variant, a configuration-file PropertyType whose value is JSON text, and a
 * plain Java object kept in value. The type field selects the Variant case. setValueFromString
 * parses JSON with Gson into the Java shape for that case, and toVariant and convertToVariant
 * build Variants back. valueToJsonString produces the text used for file output, toString,
 * hashCode and equals. NAMED_MAP values may be a list of NamedMapFieldEntry, NamedValueEntry or
 * DeviceProperty, or a Map, and each entry becomes a nested Variant recursively.
 */
package com.soldarex.vdf.core.model;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.soldarex.vdf.core.MLException;
import com.soldarex.vdf.core.generated.configuration.PropertyType;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ml.cfg.ConfigurationSettings;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

public class DeviceProperty {
  private static Logger logger = LoggerCreator.createLogger(DeviceProperty.class);
  /**
   * One shared Gson instance does all JSON parsing and writing for this class.
   */
  private static final Gson gson = new Gson();
  private String name;
  private ml.cfg.ConfigurationSettings.Variant.ValueCase type;
  private Object value;

  /**
   * Leaves type and value null. A type must be set before toVariant or
   * toConfigurationFileProperty, because both dereference it.
   */
  public DeviceProperty(String key) {
    name = key;
  }

  public DeviceProperty(String key, ml.cfg.ConfigurationSettings.Variant.ValueCase type, Object value) {
    this.name = key;
    this.type = type;
    this.value = value;
  }

  /**
   * The file's type text must equal a ValueCase constant name exactly, such as "INTEGER_LIST". Any
   * other text becomes an MLException before the value is parsed.
   */
  public DeviceProperty(PropertyType cfgFileProperty) throws MLException {
    name = cfgFileProperty.getKey();
    try {
      type = ConfigurationSettings.Variant.ValueCase.valueOf(cfgFileProperty.getType());
    } catch (IllegalArgumentException e) {
      throw new MLException("Invalid property type: " + cfgFileProperty.getType());
    }
    setValueFromString(type, cfgFileProperty.getValue());
  }

  /**
   * The value takes the Java form that getVariantValue returns. For example, a NAMED_MAP Variant
   * yields its list of NamedMapFieldEntry, which toVariant and valueToJsonString both accept.
   */
  public DeviceProperty(ConfigurationSettings.ConfigurationSetting cs) {
    name = cs.getName();
    ConfigurationSettings.Variant var = cs.getValue();
    type = var.getValueCase();
    value = getVariantValue(var);
  }
  
  @SuppressWarnings("unchecked")
  public ConfigurationSettings.ConfigurationSetting toProtoBufConfigurationSetting() {
    ConfigurationSettings.ConfigurationSetting.Builder csb = ConfigurationSettings.ConfigurationSetting.newBuilder()
        .setName(name);
    csb.setValue(toVariant());
    return csb.build();
  }
  
  @SuppressWarnings({ "unused", "unchecked" })
  protected ConfigurationSettings.Variant toVariant() {
    ConfigurationSettings.Variant.Builder varb = ConfigurationSettings.Variant.newBuilder();
    switch (type) {
    case BOOLEAN:
      varb.setBoolean((Boolean) value);
      break;
    case BOOL_LIST:
      ConfigurationSettings.BoolList bl = ConfigurationSettings.BoolList.newBuilder().addAllValue((List<Boolean>) value)
          .build();
      varb.setBoolList(bl);
      break;
    case FLOATING:
      varb.setFloating(((Number) value).floatValue());
      break;
    case FLOATING_LIST:
      ConfigurationSettings.FloatList fl = ConfigurationSettings.FloatList.newBuilder().addAllValue((List<Float>) value)
          .build();
      varb.setFloatingList(fl);
      break;
    case INTEGER:
      varb.setInteger(((Number) value).longValue());
      break;
    case INTEGER_LIST:
      ConfigurationSettings.IntList il = ConfigurationSettings.IntList.newBuilder().addAllValue((List<Long>) value)
          .build();
      varb.setIntegerList(il);
      break;
    case NAMED_MAP:
      ConfigurationSettings.NamedMap.Builder nm = ConfigurationSettings.NamedMap.newBuilder();
      // A NamedMapFieldEntry is added as is, and a NamedValueEntry value goes through
      // convertToVariant. Any other element is cast to DeviceProperty and converted with its own
      // type.
      if (value instanceof List) {
        List<?> list = (List<?>)value;
        for (Object ent : list) {
          if (ent instanceof ConfigurationSettings.NamedMapFieldEntry) {
            nm.addMap((ConfigurationSettings.NamedMapFieldEntry) ent);
          } else if (ent instanceof NamedValueEntry) {
            NamedValueEntry entNV = (NamedValueEntry) ent;
            nm.addMap(ConfigurationSettings.NamedMapFieldEntry.newBuilder().setKey(entNV.name).setValue(convertToVariant(entNV.value)));
          } else {
            DeviceProperty entProp = (DeviceProperty) ent;
            nm.addMap(ConfigurationSettings.NamedMapFieldEntry.newBuilder().setKey(entProp.getName()).setValue(entProp.toVariant()));
          }
        }
      } else if (value instanceof Map) {
        for (Map.Entry<String, Object> ent : ((Map<String, Object>) value).entrySet()) {
          ConfigurationSettings.Variant entVar = convertToVariant(ent.getValue());
          nm.addMap(ConfigurationSettings.NamedMapFieldEntry.newBuilder().setKey(ent.getKey()).setValue(entVar));
        }
      } else {
        assert false;
      }
      varb.setNamedMap(nm.build());
      break;
    case STR:
      varb.setStr((String) value);
      break;
    case STR_LIST:
      ConfigurationSettings.StringList sl = ConfigurationSettings.StringList.newBuilder().addAllValue((List<String>) value)
          .build();
      varb.setStrList(sl);
      break;
    case VALUE_NOT_SET:
      // an empty Variant is the one whose value is not set
      break;
    }

    return varb.build();
  }

  @SuppressWarnings("unchecked")
  public static ConfigurationSettings.Variant convertToVariant(Object value) {
    ConfigurationSettings.Variant.Builder varb = ConfigurationSettings.Variant.newBuilder();
    if (value instanceof Boolean) {
      varb.setBoolean((Boolean) value);
    } else if (value instanceof Long) {
      varb.setInteger(((Number) value).longValue());
    } else if (value instanceof Number) {
      varb.setFloating(((Number) value).floatValue());
    } else if (value instanceof String) {
      varb.setStr((String) value);
    } else if (value instanceof List) {
      List<?> list = (List<?>)value;
      @SuppressWarnings("rawtypes")
      Object first = list.isEmpty() ? null : (((List) value).get(0));
      if (first == null) {
        ConfigurationSettings.FloatList.Builder fl = ConfigurationSettings.FloatList.newBuilder();
        varb.setFloatingList(fl.build());
      } else if (first instanceof Boolean) {
        ConfigurationSettings.BoolList.Builder bl = ConfigurationSettings.BoolList.newBuilder();
        for (Object o : list) {
          bl.addValue((Boolean) o);
        }
        varb.setBoolList(bl.build());
      } else if (first instanceof Long) {
        ConfigurationSettings.IntList.Builder il = ConfigurationSettings.IntList.newBuilder();
        for (Object o : list) {
          il.addValue(((Number) o).longValue());
        }
        varb.setIntegerList(il.build());
      } else if (first instanceof Number) {
        ConfigurationSettings.FloatList.Builder fl = ConfigurationSettings.FloatList.newBuilder();
        for (Object o : list) {
          fl.addValue(((Number) o).floatValue());
        }
        varb.setFloatingList(fl.build());
      } else if (first instanceof String) {
        ConfigurationSettings.StringList.Builder sl = ConfigurationSettings.StringList.newBuilder();
        for (Object o : list) {
          sl.addValue((String) o);
        }
        varb.setStrList(sl.build());
      } else if (first instanceof NamedValueEntry) {
        ConfigurationSettings.NamedMap.Builder nm = ConfigurationSettings.NamedMap.newBuilder();
        for (NamedValueEntry ent : (List<NamedValueEntry>) value) {
          nm.addMap(ConfigurationSettings.NamedMapFieldEntry.newBuilder().setKey(ent.name).setValue(convertToVariant(ent.value)));
        }
        varb.setNamedMap(nm.build());
      } else if (first instanceof DeviceProperty) {
        ConfigurationSettings.NamedMap.Builder nm = ConfigurationSettings.NamedMap.newBuilder();
        for (DeviceProperty entProp : (List<DeviceProperty>) value) {
          nm.addMap(ConfigurationSettings.NamedMapFieldEntry.newBuilder().setKey(entProp.getName()).setValue(entProp.toVariant()));
        }
        varb.setNamedMap(nm.build());
      } else {
        // An element kind outside these branches leaves the Variant empty (VALUE_NOT_SET) unless
        // assertions are enabled.
        logger.warning("unknown list data type: " + (value == null ? "null" : value));
        assert false;
      }
    } else if (value instanceof Map) {
      ConfigurationSettings.NamedMap.Builder nm = ConfigurationSettings.NamedMap.newBuilder();
      for (Map.Entry<String, Object> ent : ((Map<String, Object>) value).entrySet()) {
        ConfigurationSettings.Variant entVar = convertToVariant(ent.getValue());
        nm.addMap(ConfigurationSettings.NamedMapFieldEntry.newBuilder().setKey(ent.getKey()).setValue(entVar));
      }
      varb.setNamedMap(nm.build());
    } else {
      // A null or unrecognised value also ends here and yields an empty Variant when assertions
      // are disabled.
      logger.warning("unknown data type: " + (value == null ? "null" : value));
      assert false;
    }

    return varb.build();
  }

  @SuppressWarnings("unchecked")
  public PropertyType toConfigurationFileProperty() {
    // type.name() is the text that the PropertyType constructor reads back with valueOf. STR
    // values are written raw and unquoted, matching setValueFromString, which stores STR text
    // unchanged.
    PropertyType cfgProp = new PropertyType();
    cfgProp.setKey(name);
    cfgProp.setType(type.name());
    cfgProp.setValue(valueToJsonString());
    return cfgProp;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ml.cfg.ConfigurationSettings.Variant.ValueCase getType() {
    return type;
  }

  public void setType(ml.cfg.ConfigurationSettings.Variant.ValueCase type) {
    this.type = type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    // the JSON form, as equals compares values held in different representations by it
    result = prime * result + ((value == null) ? 0 : valueToJsonString().hashCode());
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DeviceProperty other = (DeviceProperty) obj;
    if (name == null) {
      if (other.name != null) {
        return false;
      }
    } else if (!name.equals(other.name)) {
      return false;
    }
    // Enum constants are compared by identity.
    if (type != other.type) {
      return false;
    }
    if (value == null) {
      if (other.value != null) {
        return false;
      }
    } else if (!value.equals(other.value)) {
      // values held in different representations still match when their JSON forms are equal
      return java.util.Objects.equals(valueToJsonString(value), valueToJsonString(other.value));
    }
    return true;
  }

  @Override
  public String toString() {
    // Shows the value as JSON, so a NAMED_MAP prints as a JSON object rather than as protobuf
    // entries.
    return "DeviceProperty [name=" + name + ", type=" + type + ", value=" + valueToJsonString() + "]";
  }

  public String valueToJsonString() {
    return valueToJsonString(this.value);
  }

  @SuppressWarnings("unchecked")
  public static String valueToJsonString(Object value) {
    // A String is returned without quotes, so STR "abc" gives abc while STR_LIST ["abc"] gives
    // ["abc"].
    if (value instanceof String) {
      return (String) value;
    } else if (value instanceof List) {
      List<?> list = (List<?>) value;
      // Only the first element decides the list kind. Entries a→INTEGER 1 and b→STR "x" give
      // {"a":1,"b":"x"}, with key order left to the HashMap.
      if (!list.isEmpty() && list.get(0) instanceof ConfigurationSettings.NamedMapFieldEntry) {
        List<ConfigurationSettings.NamedMapFieldEntry> nmfList = (List<ConfigurationSettings.NamedMapFieldEntry>) list;
        Map<String, Object> map = new HashMap<>();
        for (ConfigurationSettings.NamedMapFieldEntry ent : nmfList) {
          Object entValue = getVariantValue(ent.getValue());
          // a nested named map is written as the JSON object that it is read back from
          map.put(ent.getKey(), ent.getValue().getValueCase() == ConfigurationSettings.Variant.ValueCase.NAMED_MAP ? JsonParser.parseString(valueToJsonString(entValue)) : entValue);
        }
        return gson.toJson(map);
      } else if (!list.isEmpty() && list.get(0) instanceof NamedValueEntry) {
        List<NamedValueEntry> nvList = (List<NamedValueEntry>) list;
        Map<String, Object> map = new HashMap<>();
        for (NamedValueEntry ent : nvList) {
          map.put(ent.name, ent.value);
        }
        return gson.toJson(map);
      }
    }
    // Every other value goes straight to Gson, including null, which gives the text null.
    return gson.toJson(value);
  }

  @SuppressWarnings("unchecked")
  public void setValueFromString(ml.cfg.ConfigurationSettings.Variant.ValueCase type, String valueStr)
      throws MLException {
    // an empty string is the value of an empty STR setting
    if (type == null || valueStr == null || (valueStr.isEmpty() && type != ConfigurationSettings.Variant.ValueCase.STR)) {
      throw new MLException("Illegal argument.");
    }
    
    // The type is stored before parsing, so a parse failure leaves the new type paired with the
    // previous value.
    this.type = type;

    try {
      switch (type) {
      case BOOL_LIST:
        Type blType = new TypeToken<List<Boolean>>() {
        }.getType();
        value = gson.fromJson(valueStr, blType);
        break;
      case BOOLEAN:
        value = gson.fromJson(valueStr, Boolean.class);
        break;
      case FLOATING:
        try {
          value = gson.fromJson(valueStr, Float.class);
        } catch (NumberFormatException e) {
          throw new MLException("Invalid float value string: " + valueStr);
        }
        break;
      case FLOATING_LIST:
        try {
          Type flType = new TypeToken<List<Float>>() {
          }.getType();
          value = gson.fromJson(valueStr, flType);
        } catch (NumberFormatException e) {
          throw new MLException("Invalid float value string: " + valueStr);
        }
        // Null elements are rejected, so text such as [1.5,null] fails here with an MLException.
        for (Object o : (List<Float>) value) {
          if (o == null) {
            throw new MLException("Invalid float value list: " + valueStr);
          }
        }
        break;
      case INTEGER:
        try {
          value = gson.fromJson(valueStr, Long.class);
        } catch (NumberFormatException e) {
          throw new MLException("Invalid integer value string: " + valueStr);
        }
        break;
      case INTEGER_LIST:
        try {
          Type ilType = new TypeToken<List<Long>>() {
          }.getType();
          value = gson.fromJson(valueStr, ilType);
        } catch (NumberFormatException e) {
          throw new MLException("Invalid integer value list: " + valueStr);
        }
        // As for floats, a null element such as in [1,null] makes the whole list invalid.
        for (Object o : (List<Long>) value) {
          if (o == null) {
            throw new MLException("Invalid integer value list: " + valueStr);
          }
        }
        break;
      case NAMED_MAP:
        Type namedMapType = new TypeToken<Map<String, Object>>() {
        }.getType();
        // With Object values, Gson yields Double for numbers, Map for nested objects and List for
        // arrays. So {"gain":2,"on":true} gives gain as FLOATING 2.0 and on as BOOLEAN via
        // convertToVariant.
        Map<String, Object> map = gson.fromJson(valueStr, namedMapType);
        List<ConfigurationSettings.NamedMapFieldEntry> dprops = new ArrayList<>();
        for (Map.Entry<String, Object> ent : map.entrySet()) {
          ConfigurationSettings.Variant entVar = convertToVariant(ent.getValue());
          dprops.add(ConfigurationSettings.NamedMapFieldEntry.newBuilder().setKey(ent.getKey())
              .setValue(entVar).build());
        }
        // Stored as a NamedMapFieldEntry list, the same shape getVariantValue returns for
        // NAMED_MAP.
        value = dprops;
        break;
      case STR:
        value = valueStr;
        break;
      case STR_LIST:
        Type slType = new TypeToken<List<String>>() {
        }.getType();
        value = gson.fromJson(valueStr, slType);
        break;
      case VALUE_NOT_SET:
        // Ignores valueStr and stores the same placeholder text that getVariantValue returns for
        // an unset Variant.
        value = "Value Not Set";
        break;
      }
    } catch (JsonSyntaxException e) {
      throw new MLException(MessageFormat.format("Invalid JSON string \"{0}\" for type {1}", valueStr, type), e);
    }
    
  }

  /**
   * Returns boxed Java values. INTEGER gives a Long and FLOATING gives a Float, so
   * convertToVariant maps them back to INTEGER and FLOATING respectively.
   */
  public static Object getVariantValue(ConfigurationSettings.Variant var) {
    switch (var.getValueCase()) {
    case BOOL_LIST:
      return var.getBoolList().getValueList();
    case BOOLEAN:
      return var.getBoolean();
    case FLOATING:
      return var.getFloating();
    case FLOATING_LIST:
      return var.getFloatingList().getValueList();
    case INTEGER:
      return var.getInteger();
    case INTEGER_LIST:
      return var.getIntegerList().getValueList();
    case NAMED_MAP:
      return var.getNamedMap().getMapList();
    case STR:
      return var.getStr();
    case STR_LIST:
      return var.getStrList().getValueList();
    case VALUE_NOT_SET:
      return "Value Not Set";
    default:
      return null;
    }
  }
  
  /**
   * POJO class for matching Protobuf type NamedValue if it were to exist.
   *
   */
  static class NamedValueEntry {
    /**
     * Public fields read directly by toVariant, convertToVariant and valueToJsonString.
     */
    public String name;
    public Object value;
    
    public NamedValueEntry(String name, Object value) {
      super();
      this.name = name;
      this.value = value;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      result = prime * result + ((value == null) ? 0 : value.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      NamedValueEntry other = (NamedValueEntry) obj;
      if (name == null) {
        if (other.name != null) {
          return false;
        }
      } else if (!name.equals(other.name)) {
        return false;
      }
      // Values are compared with their own equals, without the JSON comparison that DeviceProperty
      // uses.
      if (value == null) {
        if (other.value != null) {
          return false;
        }
      } else if (!value.equals(other.value)) {
        return false;
      }
      return true;
    }
    
    
  }
}
