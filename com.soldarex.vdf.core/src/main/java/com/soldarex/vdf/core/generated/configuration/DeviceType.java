package com.soldarex.vdf.core.generated.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DeviceType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="DeviceType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ID" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="PhysicalDevice" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="Label" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Feature" type="{http://www.soldarex.org/VDConfiguration}FeatureType" maxOccurs="unbounded"/&gt;
 *         &lt;element name="SparseDevice" type="{http://www.soldarex.org/VDConfiguration}SparseDeviceType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceType", propOrder = {
    "id",
    "physicalDevice",
    "label",
    "feature",
    "sparseDevice"
})
public class DeviceType {

    // required=true only affects schema generation and validation. If the element is absent after
    // unmarshalling, the field is simply null.
    @XmlElement(name = "ID", required = true)
    protected String id;
    // A primitive boolean cannot tell a missing element from false. An absent PhysicalDevice reads
    // back as false.
    @XmlElement(name = "PhysicalDevice")
    protected boolean physicalDevice;
    @XmlElement(name = "Label", required = true)
    protected String label;
    // Feature must occur at least once by the schema, but an empty list is still possible in
    // memory and is not checked here.
    @XmlElement(name = "Feature", required = true)
    protected List<FeatureType> feature;
    // Optional and repeatable. An empty list marshals to no SparseDevice elements at all.
    @XmlElement(name = "SparseDevice")
    protected List<SparseDeviceType> sparseDevice;

    /**
     * Gets the value of the id property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setID(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the physicalDevice property.
     *
     */
    public boolean isPhysicalDevice() {
        return physicalDevice;
    }

    /**
     * Sets the value of the physicalDevice property.
     *
     */
    public void setPhysicalDevice(boolean value) {
        this.physicalDevice = value;
    }

    /**
     * Gets the value of the label property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Gets the value of the feature property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the feature property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFeature().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FeatureType }
     *
     *
     */
    public List<FeatureType> getFeature() {
        // Lazily created so callers can add to the list without a null check. The returned list is
        // the live field.
        if (feature == null) {
            feature = new ArrayList<FeatureType>();
        }
        return this.feature;
    }

    /**
     * Gets the value of the sparseDevice property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sparseDevice property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSparseDevice().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SparseDeviceType }
     *
     *
     */
    public List<SparseDeviceType> getSparseDevice() {
        // The same lazy creation applies. An absent SparseDevice element gives an empty list here,
        // never null.
        if (sparseDevice == null) {
            sparseDevice = new ArrayList<SparseDeviceType>();
        }
        return this.sparseDevice;
    }

}
