/*
 * Compiles XPath expressions into Jaxen queries over trees of shallow entities and caches them by
 * their text. The nested navigator shows each entity as an element named after its type. Each
 * element has a subtype attribute, and a name attribute when the entity has a name. An element's
 * string value is its name. Only a DocumentRootShallowEntity counts as the document node, so
 * queries starting with "/" need a tree wrapped by DocumentRootShallowEntity. All compiled
 * expressions share one navigator instance, and the cache is a static concurrent map.
 */
package eu.galriro.check.framework.core.xpath;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * XPath over shallow entities: each entity is an element named after its type (e.g. {@code METHOD}) with the
 * attributes {@code subtype} and {@code name}; a {@link DocumentRootShallowEntity} is the document node. Example:
 * {@code //TYPE/METHOD[@subtype='constructor']}.
 */
public final class CheckXPathUtils {

	private static final Map<String, BaseXPath> CACHE = new ConcurrentHashMap<>();

	private CheckXPathUtils() {
		// utility class
	}

	/** Returns the compiled XPath for the expression. */
	public static BaseXPath getXPath(String xPathExpression) throws CheckException {
		// The cache is keyed by the exact expression text and this class never removes entries, so
		// each distinct expression is compiled once and kept. If two threads miss at the same
		// time, both compile and the later put replaces the earlier, equivalent result.
		BaseXPath xPath = CACHE.get(xPathExpression);
		if (xPath == null) {
			try {
				xPath = new BaseXPath(xPathExpression, EntityNavigator.INSTANCE);
			} catch (JaxenException e) {
				// Jaxen syntax errors are wrapped so that callers only have to handle
				// CheckException.
				throw new CheckException("Invalid xPath expression '" + xPathExpression + "'", e);
			}
			CACHE.put(xPathExpression, xPath);
		}
		return xPath;
	}

	/** An attribute of an entity. */
	private record Attribute(ShallowEntity entity, String name, String value) {
	}

	/** Navigates trees of shallow entities for Jaxen. */
	private static final class EntityNavigator extends DefaultNavigator {

		private static final long serialVersionUID = 1L;

		/**
		 * The navigator holds no per-query state, so this single instance serves every cached
		 * expression at once.
		 */
		private static final EntityNavigator INSTANCE = new EntityNavigator();

		@Override
		public Iterator<?> getChildAxisIterator(Object contextNode) {
			// Only entities have children; attributes and any other node give an empty child axis,
			// so a step such as "@name/x" selects nothing.
			if (contextNode instanceof ShallowEntity entity) {
				return entity.getChildren().iterator();
			}
			return JaxenConstants.EMPTY_ITERATOR;
		}

		@Override
		public Object getParentNode(Object contextNode) {
			// An attribute's parent is the entity that owns it, so "@subtype/.." leads back to the
			// element.
			if (contextNode instanceof Attribute attribute) {
				return attribute.entity();
			}
			if (contextNode instanceof ShallowEntity entity) {
				return entity.getParent();
			}
			return null;
		}

		@Override
		public Iterator<?> getParentAxisIterator(Object contextNode) {
			Object parent = getParentNode(contextNode);
			// getParentNode returns null for a node without a parent; here that becomes an empty
			// axis instead of a one-element list holding null.
			return parent == null ? JaxenConstants.EMPTY_ITERATOR : List.of(parent).iterator();
		}

		@Override
		public Iterator<?> getAttributeAxisIterator(Object contextNode) {
			if (!(contextNode instanceof ShallowEntity entity)) {
				return JaxenConstants.EMPTY_ITERATOR;
			}
			// Attribute objects are created anew on each call. The subtype attribute is always
			// present, but name only for named entities, so a predicate like [@name] matches only
			// entities whose getName() is non-null.
			String name = entity.getName();
			if (name == null) {
				return List.of(new Attribute(entity, "subtype", entity.getSubtype())).iterator();
			}
			return List.of(new Attribute(entity, "subtype", entity.getSubtype()), new Attribute(entity, "name", name))
					.iterator();
		}

		@Override
		public Object getDocumentNode(Object contextNode) {
			// Starting from an attribute or an entity, this climbs parents to the topmost entity,
			// so "/" resolves from any depth. If that top entity is not a
			// DocumentRootShallowEntity, isDocument rejects it.
			Object node = contextNode instanceof Attribute attribute ? attribute.entity() : contextNode;
			while (node instanceof ShallowEntity entity && entity.getParent() != null) {
				node = entity.getParent();
			}
			return node;
		}

		@Override
		public boolean isDocument(Object object) {
			// The root is the document and not an element, so "//METHOD" never matches the root
			// itself, and "/TYPE" selects the top-level entities directly under it.
			return object instanceof DocumentRootShallowEntity;
		}

		@Override
		public boolean isElement(Object object) {
			return object instanceof ShallowEntity && !isDocument(object);
		}

		@Override
		public boolean isAttribute(Object object) {
			return object instanceof Attribute;
		}

		@Override
		public boolean isComment(Object object) {
			// The entity model has no comments, text, processing instructions or namespaces, so
			// these tests are constant and the matching string values are empty.
			return false;
		}

		@Override
		public boolean isText(Object object) {
			return false;
		}

		@Override
		public boolean isProcessingInstruction(Object object) {
			return false;
		}

		@Override
		public boolean isNamespace(Object object) {
			return false;
		}

		@Override
		public String getElementNamespaceUri(Object element) {
			return "";
		}

		@Override
		public String getElementName(Object element) {
			// The element name is the enum constant name of the entity type, e.g. METHOD, so a
			// name test must use that exact upper-case spelling.
			return ((ShallowEntity) element).getType().name();
		}

		@Override
		public String getElementQName(Object element) {
			return getElementName(element);
		}

		@Override
		public String getAttributeNamespaceUri(Object attribute) {
			return "";
		}

		@Override
		public String getAttributeName(Object attribute) {
			return ((Attribute) attribute).name();
		}

		@Override
		public String getAttributeQName(Object attribute) {
			return getAttributeName(attribute);
		}

		@Override
		public String getAttributeStringValue(Object attribute) {
			return ((Attribute) attribute).value();
		}

		@Override
		public String getElementStringValue(Object element) {
			// Unnamed entities give the empty string, so ".='x'" on them is false instead of
			// failing on null.
			String name = ((ShallowEntity) element).getName();
			return name == null ? "" : name;
		}

		@Override
		public String getCommentStringValue(Object comment) {
			return "";
		}

		@Override
		public String getNamespaceStringValue(Object namespace) {
			return "";
		}

		@Override
		public String getNamespacePrefix(Object namespace) {
			return "";
		}

		@Override
		public String getTextStringValue(Object text) {
			return "";
		}

		@Override
		public XPath parseXPath(String xpath) throws SAXPathException {
			// Expressions that Jaxen parses through the navigator are bound to this same
			// navigator, so they see the same element and attribute model.
			return new BaseXPath(xpath, this);
		}
	}
}
