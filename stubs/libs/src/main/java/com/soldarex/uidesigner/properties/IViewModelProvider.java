/*
 * Stand-in for the maker's com.soldarex.uidesigner.properties.IViewModelProvider, written from its
 * implementors in com.soldarex.vdf.propertysheet: the view model of a type, i.e. which of its properties the
 * property sheet shows, in order. ViewModelProvider reads it from an XML file:
 *
 *   <viewModel typeId="Hand">
 *   	<property id="keypose"/>
 *   	...
 *   </viewModel>
 */
package com.soldarex.uidesigner.properties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public interface IViewModelProvider {

	String getTypeId();

	List<String> getPropertyIds();

	class ViewModelProvider implements IViewModelProvider {

		private final String typeId;
		private final List<String> propertyIds = new ArrayList<>();

		/**
		 * Reads the file; an IOException when it cannot be read or is not the view model of typeId.
		 */
		public ViewModelProvider(String typeId, URL viewModelFile) throws IOException {
			this.typeId = typeId;
			Element root;
			try (InputStream in = viewModelFile.openStream()) {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			} catch (ParserConfigurationException | SAXException e) {
				throw new IOException(viewModelFile + ": " + e.getMessage(), e);
			}
			if (!"viewModel".equals(root.getTagName()) || !typeId.equals(root.getAttribute("typeId"))) {
				throw new IOException(viewModelFile + " is not the view model of " + typeId);
			}
			NodeList properties = root.getElementsByTagName("property");
			for (int i = 0; i < properties.getLength(); i++) {
				propertyIds.add(((Element) properties.item(i)).getAttribute("id"));
			}
		}

		@Override
		public String getTypeId() {
			return typeId;
		}

		@Override
		public List<String> getPropertyIds() {
			return propertyIds;
		}
	}
}
