package com.soldarex.vdf.core.generated.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An SparseDevice is another VirtualDevice on which the Features of the parent VirtualDevice will be mapped onto
 *
 * <p>Java class for SparseDeviceType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="SparseDeviceType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ConfigurationSettings" type="{http://www.soldarex.org/VDConfiguration}ConfigurationSettingsType" minOccurs="0"/&gt;
 *         &lt;element name="MappedChannel" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="Name" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SparseDeviceType", propOrder = {
    "configurationSettings",
    "mappedChannel"
})
public class SparseDeviceType {

    // Optional, so this is null when absent. There is no lazy default, unlike the list getters.
    @XmlElement(name = "ConfigurationSettings")
    protected ConfigurationSettingsType configurationSettings;
    // MappedChannel values stay in document order. Duplicates are kept as is.
    @XmlElement(name = "MappedChannel")
    protected List<String> mappedChannel;
    // An attribute, so it is not part of propOrder and its position relative to the elements does
    // not matter.
    @XmlAttribute(name = "Name")
    protected String name;

    /**
     * Gets the value of the configurationSettings property.
     *
     * @return
     *     possible object is
     *     {@link ConfigurationSettingsType }
     *
     */
    public ConfigurationSettingsType getConfigurationSettings() {
        return configurationSettings;
    }

    /**
     * Sets the value of the configurationSettings property.
     *
     * @param value
     *     allowed object is
     *     {@link ConfigurationSettingsType }
     *
     */
    public void setConfigurationSettings(ConfigurationSettingsType value) {
        this.configurationSettings = value;
    }

    /**
     * Gets the value of the mappedChannel property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mappedChannel property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMappedChannel().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getMappedChannel() {
        // Lazily created so callers never see null. Adding to the returned list changes the object
        // directly.
        if (mappedChannel == null) {
            mappedChannel = new ArrayList<String>();
        }
        return this.mappedChannel;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

}
