/*
 * Stand-in for the framework's model registry, which reads a model file (IModelsProvider) into an
 * IModelInfo; no caller in com.soldarex.vdf.propertysheet names it. The file format is plain text, one
 * declaration per line, '#' starting a comment:
 *
 *   list <id> <item type id>
 *   struct <id>
 *   	<member id> <type id>      (indented: a member of the struct above)
 *
 * The built-in types (string, integer, float, boolean, color, rgba) are always there. Type ids are
 * resolved when used, so a file may name types an IModelExtender registers afterwards.
 */
package com.soldarex.uidesigner.rcp.component.model;

import com.soldarex.uidesigner.rcp.component.types.IType;
import com.soldarex.uidesigner.rcp.component.types.impl.BuiltInType;
import com.soldarex.uidesigner.rcp.component.types.impl.MListType;
import com.soldarex.uidesigner.rcp.component.types.impl.MStructType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class ModelInfo implements IModelInfo {

	private final Map<String, IType> types = new LinkedHashMap<>();

	public ModelInfo() {
		for (BuiltInType type : BuiltInType.values()) {
			types.put(type.getId(), type);
		}
	}

	public static ModelInfo load(URL modelFile) throws IOException {
		ModelInfo model = new ModelInfo();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(modelFile.openStream(), StandardCharsets.UTF_8))) {
			MStructType struct = null;
			int lineNumber = 0;
			for (String line; (line = reader.readLine()) != null;) {
				lineNumber++;
				String text = line.replaceAll("#.*", "").strip();
				if (text.isEmpty()) {
					continue;
				}
				String[] words = text.split("\\s+");
				if (Character.isWhitespace(line.charAt(0)) && struct != null && words.length == 2) {
					struct.addMember(words[0], words[1]);
				} else if (words.length == 3 && words[0].equals("list")) {
					model.registerType(words[1], new MListType(words[1], words[2], model::findType));
					struct = null;
				} else if (words.length == 2 && words[0].equals("struct")) {
					struct = new MStructType(words[1], model::findType);
					model.registerType(words[1], struct);
				} else {
					throw new IOException(modelFile + ":" + lineNumber + ": cannot read '" + line + "'");
				}
			}
		}
		return model;
	}

	/**
	 * The type with that id, or null.
	 */
	public IType findType(String typeId) {
		return types.get(typeId);
	}

	@Override
	public IType getType(String typeId) throws CoreException {
		IType type = findType(typeId);
		if (type == null) {
			throw new CoreException(Status.error("Unknown type " + typeId));
		}
		return type;
	}

	@Override
	public void registerType(String typeId, IType type) {
		types.put(typeId, type);
	}
}
