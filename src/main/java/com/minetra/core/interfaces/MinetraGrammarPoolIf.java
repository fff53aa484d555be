/*
 * Declares a pool of Xerces grammars: stored in groups under a grammar type string, looked up or
 * removed by grammar description, and emptied with clear.
 */
package com.minetra.core.interfaces;

import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * Grammarpool used to cache schemas.
 *
 * @internal-api
 */
public interface MinetraGrammarPoolIf {

  void cacheGrammars(String grammarType, Grammar[] grammars);

  Grammar retrieveGrammar(XMLGrammarDescription gDesc);

  Grammar[] retrieveGrammarSet(String str);

  void removeGrammar(XMLGrammarDescription gDesc);

  void clear();

}
