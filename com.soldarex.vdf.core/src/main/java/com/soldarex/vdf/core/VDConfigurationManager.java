/*
 * Converts between VDConfigurationType objects and XML files with JAXB and wraps every failure in
 * MLException. Reading parses through a StAX reader with DTD support and external entities turned
 * off.
 */
package com.soldarex.vdf.core;

import com.soldarex.vdf.core.generated.configuration.ObjectFactory;
import com.soldarex.vdf.core.generated.configuration.VDConfigurationType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads and writes virtual device configuration files.
 */
public class VDConfigurationManager {
	public static final String CONFIGURATION_VERSION              = "1.0";
	public static final String CONFIG_FILE_EXTENSION               = ".vdcfg";
	
    public static VDConfigurationType readConfiguration(File configXMLFile) throws MLException {

    	// Checked first so a missing file gets its own message instead of the generic format
    	// error.
    	if ( !configXMLFile.exists() )
    		throw new MLException(MessageFormat.format("Configuration file \"{0}\" does not exist.", configXMLFile));

    	try (InputStream in = new FileInputStream(configXMLFile)) {
            JAXBContext jcontext = JAXBContext.newInstance(VDConfigurationType.class);
            Unmarshaller um = jcontext.createUnmarshaller();
            // DTDs and external entities are not processed
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(in);
            // Unmarshalling with an explicit type binds the document's root element to
            // VDConfigurationType whatever its name.
            JAXBElement<VDConfigurationType> jaxbElement = um.unmarshal(xsr, VDConfigurationType.class);
            return jaxbElement.getValue();
    	} catch( JAXBException | XMLStreamException | IOException e ) {
    		// Read errors after the existence check, malformed XML and type mismatches all surface
    		// here with this one message.
    		throw new MLException(MessageFormat.format("Failed to read configuration file \"{0}\" as it has invalid format.", configXMLFile));
    	}
    	
    }

    public static void writeConfiguration(VDConfigurationType vdconfig, File configXMLFile) throws MLException{
    	
    	try {
	        JAXBContext jcontext = JAXBContext.newInstance(VDConfigurationType.class);
	        Marshaller ms = jcontext.createMarshaller();
	        ms.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
	        // root element is required when we use marshal directly.
	        JAXBElement<VDConfigurationType> jaxbElement = (new ObjectFactory()).createVDConfiguration(vdconfig);
	        // Writes the formatted XML straight to the given path, replacing any existing content.
	        ms.marshal(jaxbElement, configXMLFile);
	    } catch (JAXBException e) {
    		throw new MLException(MessageFormat.format("Failed to write to configuration file \"{0}\".", configXMLFile, e.getLinkedException()));
    	}
    }
}
