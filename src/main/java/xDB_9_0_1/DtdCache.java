/*
 * Indexes the element and attribute declarations of one SchemaDocument into three maps on the
 * first lookup, then answers lookups by element name, or by element and attribute name, from those
 * maps. When a local lookup finds nothing, the optional parent cache is asked, so one cache can
 * layer over another. Attribute lists for an element are merged from this cache and its direct
 * parent.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DtdCache {
	/**
	 * Set after the first scan; every public lookup and getLocalAttributes call initialize first,
	 * so the maps are filled once, lazily.
	 */
	private boolean initialized;
	private final SchemaDocument dtdDocument;
	private final Map<String, List<AttributeDeclCache>> attrsByElement = new HashMap<String, List<AttributeDeclCache>>();
	private final Map<EltAttrName, AttributeDeclCache> attrsByElementAndName = new HashMap<EltAttrName, AttributeDeclCache>();
	private final Map<String, ElementDeclCache> declsByName = new HashMap<String, ElementDeclCache>();
	private final DtdCache parentCache;

	public DtdCache(SchemaDocument dtdDoc) {
		this(dtdDoc, null);
	}

	public DtdCache(SchemaDocument dtdDoc, DtdCache parentCache) {
		this.dtdDocument = dtdDoc;
		this.parentCache = parentCache;
	}

	/**
	 * Only element declarations with a name attribute and attribute declarations with an
	 * ext:element attribute are cached; every other declaration is skipped.
	 */
	private void initialize() {
		if (!initialized) {
			Iterator<ElementNode> declIterator = dtdDocument.getDeclarations(true);

			while (declIterator.hasNext()) {
				ElementNode declaration = declIterator.next();

				if (declaration.getTagName().equals("element") && declaration.hasAttribute("name")) {
					cacheElementDecl(declaration);
				}

				if (declaration.getTagName().equals("attribute") && declaration.hasAttribute("ext:element")) {
					cacheAttributeDecl(declaration);
				}
			}
		}

		initialized = true;
	}

	private void cacheElementDecl(ElementNode declaration) {
		ElementDeclaration decl = new ElementDeclaration(declaration, dtdDocument, false);
		ElementDeclCache cache = decl.getElementCache();
		declsByName.put(decl.getObjectName(), cache);
	}

	/**
	 * An attribute whose element name comes back null is left out of both attribute maps. If the
	 * same element and attribute pair is declared twice, the pair map keeps the later one while
	 * the per-element list holds both.
	 */
	private void cacheAttributeDecl(ElementNode declaration) {
		AttributeDeclaration decl = new AttributeDeclaration(declaration, dtdDocument, false);
		String attrName = decl.getObjectName();
		String eltName = decl.getElementName();

		if (eltName != null) {
			AttributeDeclCache cache = decl.getAttributeCache();
			attrsByElementAndName.put(new EltAttrName(eltName, attrName), cache);

			if (!attrsByElement.containsKey(eltName)) {
				attrsByElement.put(eltName, new ArrayList<AttributeDeclCache>());
			}
            
			List<AttributeDeclCache> attrList = attrsByElement.get(eltName);
			attrList.add(cache);
		}
	}

	/**
	 * Consults only the direct parent's local attributes, not the parent's own parent. When both
	 * sides have entries they are merged into a HashSet, so order is lost and entries equal under
	 * AttributeDeclCache.equals appear once; otherwise the stored list is iterated directly.
	 */
	public Iterator<AttributeDeclCache> getAttributes(String eltName) {
		initialize();
		List<AttributeDeclCache> localResult = getLocalAttributes(eltName);

		if (parentCache == null) {
			return localResult.iterator();
		}

		List<AttributeDeclCache> parentResult = parentCache.getLocalAttributes(eltName);

		if (parentResult.isEmpty()) { // No parent attributes
			return localResult.iterator();
		}

		if (localResult.isEmpty()) { // No local attributes
			return parentResult.iterator();
		}
		
		// Merge parent and local attributes
		HashSet<AttributeDeclCache> mergedResult = new HashSet<AttributeDeclCache>(parentResult);
		mergedResult.addAll(localResult);
		return mergedResult.iterator();
	}

	private List<AttributeDeclCache> getLocalAttributes(String eltName) {
		initialize();
		List<AttributeDeclCache> localResult = attrsByElement.get(eltName);

		if (localResult == null) {
			return Collections.emptyList();
		}

		return localResult;
	}

	public AttributeDeclCache getAttributeDecl(String eltName, String attrName) {
		initialize();
		AttributeDeclCache result = attrsByElementAndName.get(new EltAttrName(eltName, attrName));

		// Unlike getAttributes, this fallback walks the whole parent chain, since the parent's
		// getAttributeDecl asks its own parent in turn.
		if (result == null && parentCache != null) {
			result = parentCache.getAttributeDecl(eltName, attrName);
		}

		return result;
	}

	public ElementDeclCache getElementDecl(String eltName) {
		initialize();
		ElementDeclCache result = declsByName.get(eltName);

		if (result == null && parentCache != null) {
			result = parentCache.getElementDecl(eltName);
		}

		return result;
	}

	private static final class EltAttrName {
		private final String eltName;
		private final String attrName;

		private EltAttrName(String eltName, String attrName) {
			this.eltName = eltName;
			this.attrName = attrName;
		}

		@Override
		public int hashCode() {
			// Both names must be non-null, or hashCode throws. XOR makes swapped pairs collide,
			// for example (a, b) and (b, a), which equals still tells apart.
			return eltName.hashCode() ^ attrName.hashCode(); //cheap hashing
		}

		@Override
		public boolean equals(Object obj) {
			EltAttrName other = (EltAttrName) obj;
			return eltName.equals(other.eltName) && attrName.equals(other.attrName);
		}

	}
}
