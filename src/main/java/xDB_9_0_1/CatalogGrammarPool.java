package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;

import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xs.XSModel;

/**
 * The grammar pool of a catalog: the compiled DTDs and XML Schemas that parses through the
 * catalog have read, so that a grammar is compiled once and not for every parsed document. The
 * catalog clears the pool when its schemas change.
 */
public final class CatalogGrammarPool implements XMLGrammarPool, MinetraGrammarPoolIf {

    private final XMLGrammarPoolImpl grammars = new XMLGrammarPoolImpl();

    public Grammar[] retrieveInitialGrammarSet(String grammarType) {
        return grammars.retrieveInitialGrammarSet(grammarType);
    }

    public Grammar[] retrieveGrammarSet(String grammarType) {
        return grammars.retrieveInitialGrammarSet(grammarType);
    }

    public void cacheGrammars(String grammarType, Grammar[] grammarList) {
        grammars.cacheGrammars(grammarType, grammarList);
    }

    public Grammar retrieveGrammar(XMLGrammarDescription description) {
        return grammars.retrieveGrammar(description);
    }

    public void removeGrammar(XMLGrammarDescription description) {
        grammars.removeGrammar(description);
    }

    public void lockPool() {
        grammars.lockPool();
    }

    public void unlockPool() {
        grammars.unlockPool();
    }

    public void clear() {
        grammars.clear();
    }

    /**
     * The schema model of the XML Schema grammars in this pool, against which a stored node's
     * types are looked up; null while the pool holds none.
     */
    public XSModel getModelFor(AbstractTypedNode node) {
        Grammar[] set = grammars.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
        if (set == null || set.length == 0) {
            return null;
        }
        XSGrammar[] schemas = new XSGrammar[set.length];
        for (int i = 0; i < set.length; i++) {
            schemas[i] = (XSGrammar) set[i];
        }
        return schemas[0].toXSModel(schemas);
    }
}
