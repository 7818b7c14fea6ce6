package org.solmerio.engine.commons.architecture;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The stereotype of an architecture component, which changes how policies apply to it. */
@ExportToTypeScript
public enum EStereotype {

	/** No stereotype: the policies apply as modeled. */
	NONE(""),

	/** The component may be used by all components. */
	PUBLIC("public"),

	/** The component is the interface of its parent: other components may use it instead of the parent. */
	COMPONENT_INTERFACE("component-interface");

	/** The name in architecture files. */
	private final String xmlName;

	EStereotype(String xmlName) {
		this.xmlName = xmlName;
	}

	/** Returns the name in architecture files. */
	public String getXmlName() {
		return xmlName;
	}
}
