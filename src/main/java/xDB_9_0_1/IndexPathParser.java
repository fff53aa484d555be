/*
 * Parses a textual index path into a tree of IndexSpec nodes by recursive descent, with pos as the
 * one cursor that all helpers share. Steps are joined by '/', with '//' for descendants. A step
 * can also be '.' for the self node, a parenthesized '|' list of alternatives, an '@' attribute, a
 * '%{...}' metadata key, or a name with an optional '{uri}' prefix. A '[...]' holds '+'-separated
 * sub-paths linked as value children, and a '<...>' spec names a type constant looked up
 * reflectively, including full-text options. parse then checks that all input was used and where
 * attributes and metadata may appear.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

final public class IndexPathParser
{
   private final String input;
   /**
    * Index of the next unread character; peekChar skips spaces lazily before anything is read at
    * this position.
    */
   private int pos;
   private final NodeFactory<IndexSpec> specFactory = IndexSpec.FACTORY;

   public IndexPathParser(final String input) {
      this.input = input;
   }

   // returns the next non-space character without consuming it, or -1 at the end of input
   private int peekChar() {
      int c;
      while (true) {
         c = -1;
         if (this.pos < this.input.length()) {
            c = this.input.charAt(this.pos);
         }
         if (c != 32) {
            break;
         }
         this.skip();
      }
      return c;
   }

   private void skip() {
      ++this.pos;
   }

   /**
    * Leading spaces are skipped before the comparison, and pos moves past c only on a match.
    * Example: at ' /x', consumeIf('/') returns true and leaves pos on 'x'.
    */
   private boolean consumeIf(final int c) {
      final boolean matches = this.peekChar() == c;
      if (matches) {
         this.skip();
      }
      return matches;
   }

   /**
    * Moves past the current character and then skips spaces, so spaces inside names, braced keys
    * and type specs are skipped as well.
    */
   private int next() {
      this.skip();
      return this.peekChar();
   }

   /**
    * The message names the next non-space character and its position, or end of input, and the
    * method always throws.
    */
   private void fail() {
      final int c = this.peekChar();
      String message;
      if (c == -1) {
         message = "Unexpected end of input in \"" + this.input + '\"';
      }
      else {
         message = "Unexpected character '" + (char)c + "' at position " + this.pos + " in \"" + this.input + '\"';
      }
      throw new MinetraException(100, message);
   }

   /**
    * The top-level path is parsed without an implicit child, so it must start with '/'. Only one
    * of end of input, a predicate or a type spec may follow it, and leftover text fails. Example:
    * '/a/b[c+d]' gives step a with child step b, and both steps get the value list c then d.
    */
   public IndexSpec parse() {
      final IndexSpec root = this.parsePath(false);
      this.markIndexed(root);
      switch (this.peekChar()) {
         case -1: {
            break;
         }
         // A top-level predicate may hold a single sub-path, and full-text types are allowed in
         // its sub-paths.
         case 91: {
            this.setFirstChildValue(root, this.parsePredicate(false, true));
            break;
         }
         case 60: {
            this.parseTypeSpec(root);
            break;
         }
         default: {
            this.fail();
            break;
         }
      }
      if (this.peekChar() != -1) {
         this.fail();
      }
      // With rootPath true, an attribute or metadata step anywhere in the main path fails, so
      // '/a/@b' is rejected while '/a[@b]' passes.
      this.validatePath(root, true);
      return root;
   }

   /**
    * Gives every step in the subtree, across alternatives and child steps, the same value list
    * head.
    */
   private void setFirstChildValue(IndexSpec child, final IndexSpec indexSpec) {
      while (child != null) {
         child.setFirstChildValue(indexSpec);
         this.setFirstChildValue(child.getFirstChildStep(), indexSpec);
         child = child.getNextSiblingStep();
      }
   }



   /**
    * Only checks that each self step at this level has a child step, recursing into those
    * children, and changes nothing: '/.' fails, while '/./a' passes.
    */
   private void markIndexed(IndexSpec indexSpec) {
      while (indexSpec != null) {
         if (indexSpec.isSelfAxis()) {
            final IndexSpec firstChild = indexSpec.getFirstChildStep();
            if (firstChild == null) {
               throw new MinetraException(100, "Cannot index document node");
            }
            this.markIndexed(firstChild);
         }
         indexSpec = indexSpec.getNextSiblingStep();
      }
   }

   /**
    * Walks the value lists: each value and its siblings are checked for attributes, and then their
    * own nested values are checked recursively.
    */
   private void validatePath(IndexSpec indexSpec, final boolean rootPath) {
      while (indexSpec != null) {
         this.checkAttributes(indexSpec, rootPath);
         this.validatePath(indexSpec.getFirstChildValue(), false);
         indexSpec = indexSpec.getNextSiblingValue();
      }
   }

   private void checkAttributes(IndexSpec indexSpec, final boolean rootPath) {
      while (indexSpec != null) {
         // Inside a value, an attribute or metadata step is allowed only as a leaf with no child
         // steps and no values.
         if ((indexSpec.isAttribute() || indexSpec.isMetadata()) && (rootPath || indexSpec.getFirstChildStep() != null || indexSpec.getFirstChildValue() != null)) {
            throw new MinetraException(100, "Attributes and metadata can only occur at end of value");
         }
         this.checkAttributes(indexSpec.getFirstChildStep(), rootPath);
         indexSpec = indexSpec.getNextSiblingStep();
      }
   }

   /**
    * Entered at '['. Sub-paths separated by '+' are chained through addSubPath, and the first one
    * is returned as the head of the value list. A nested predicate (requireMultiple) needs at
    * least two sub-paths, so 'x[a]' fails inside brackets while 'x[a+b]' parses.
    */
   private IndexSpec parsePredicate(boolean requireMultiple, boolean firstLevelDepth) {
      this.skip();
      final IndexSpec path = this.parseStep();
      IndexSpec last = path;
      while (true) {
         switch (this.peekChar()) {
            case 43: {
               this.skip();
               final IndexSpec nextPath = this.parseStep();
               this.addSubPath(last, nextPath, firstLevelDepth);
               last = nextPath;
               break;
            }
            case 93: {
               if (requireMultiple && last == path) {
                  this.fail();
               }
               this.skip();
               return path;
            }
            default: {
               this.fail();
               break;
            }
         }
      }
   }

   /**
    * Links siblingValue after every step of the previous sub-path's tree. Full-text components are
    * rejected on either side unless this is the first level.
    */
   private void addSubPath(IndexSpec indexSpec, final IndexSpec siblingValue, final boolean firstLevelDepth) {
      while (indexSpec != null) {
         if (!firstLevelDepth && (siblingValue.hasFullText() || indexSpec.hasFullText())) {
            throw new MinetraException(1813, "Full Text index components in sub-paths of a Path index cannot be created.");
         }
         indexSpec.setNextSiblingValue(siblingValue);
         this.addSubPath(indexSpec.getFirstChildStep(), siblingValue, firstLevelDepth);
         indexSpec = indexSpec.getNextSiblingStep();
      }
   }

   /**
    * An optional '!', '#' or '?' sets cardinality 3, 2 or 1. After it comes at most one of a
    * nested predicate or a type spec.
    */
   private IndexSpec parseStep() {
      final IndexSpec path = this.parsePath(true);
      switch (this.peekChar()) {
         case 33: {
            this.skip();
            path.setCardinality(3);
            break;
         }
         case 35: {
            this.skip();
            path.setCardinality(2);
            break;
         }
         case 63: {
            this.skip();
            path.setCardinality(1);
            break;
         }
      }
      switch (this.peekChar()) {
         case 91: {
            this.setFirstChildValue(path, this.parsePredicate(true, false));
            return path;
         }
         case 60: {
            this.parseTypeSpec(path);
            break;
         }
      }
      return path;
   }

   /**
    * Each further '/' or '//' step is appended below every leaf of the tree built so far.
    */
   private IndexSpec parsePath(boolean implicitChild) {
      final IndexSpec first = this.parseNodeTest(implicitChild);
      IndexSpec last = first;
      while (this.peekChar() == 47) {
         final IndexSpec nextStep = this.parseNodeTest(false);
         this.appendToDescendants(last, nextStep);
         last = nextStep;
      }
      return first;
   }

   /**
    * Follows first-child links and siblings to attach nextStep at each leaf. Example: for
    * '/(a|b)/c', c becomes the child of both a and b.
    */
   private void appendToDescendants(IndexSpec indexSpec, final IndexSpec nextStep) {
      while (true) {
         final IndexSpec firstChild = indexSpec.getFirstChildStep();
         if (firstChild == null) {
            indexSpec.setFirstChildStep(nextStep);
         }
         else {
            this.appendToDescendants(firstChild, nextStep);
         }
         indexSpec = indexSpec.getNextSiblingStep();
         if (indexSpec == null) {
            return;
         }
      }
   }

   /**
    * With implicitChild a step may start without '/': a leading './' is dropped, './/' makes the
    * step a descendant, and a lone '.' is the self node. Without implicitChild a '/' is required.
    */
   private IndexSpec parseNodeTest(boolean implicitChild) {
      boolean descendant = false;
      if (implicitChild) {
         if (this.consumeIf(46)) {
            if (!this.consumeIf(47)) {
               return this.selfNode(false);
            }
            descendant = this.consumeIf(47);
         }
      }
      else {
         if (!this.consumeIf(47)) {
            this.fail();
         }
         descendant = this.consumeIf(47);
      }
      if (this.consumeIf(46)) {
         return this.selfNode(descendant);
      }
      // Alternatives need at least one '|', so '(a)' fails. The descendant flag is set on the head
      // of each alternative.
      if (this.consumeIf(40)) {
         final IndexSpec first = this.parsePath(true);
         if (descendant) {
            first.setDescendant(true);
         }
         if (!this.consumeIf(124)) {
            this.fail();
         }
         IndexSpec last = first;
         do {
            final IndexSpec alternative = this.parsePath(true);
            if (descendant) {
               alternative.setDescendant(true);
            }
            last.setNextSiblingStep(alternative);
            last = alternative;
         } while (this.consumeIf(124));
         if (!this.consumeIf(41)) {
            this.fail();
         }
         return first;
      }
      // A metadata step needs a braced key. parseKey stops on the closing brace, and the skip
      // moves past it.
      if (this.consumeIf(37)) {
         if (this.peekChar() != 123) {
            this.fail();
         }
         final String parseKey = this.parseKey();
         this.skip();
         return this.specFactory.create(false, false, false, true, null, null, null, null, 0, null, parseKey, 0, null);
      }
      // A '*' gives a wildcard with null name and namespace; otherwise an optional '{uri}' comes
      // before the local name.
      final boolean attribute = this.consumeIf(64);
      String localName;
      String uri;
      if (this.consumeIf(42)) {
         localName = null;
         uri = null;
      }
      else {
         int c = this.peekChar();
         if (c == 123) {
            uri = this.parseKey();
            // Moves from the closing brace of the namespace onto the first character of the name.
            c = this.next();
         }
         else {
            uri = null;
         }
         if (!isNameStart(c)) {
            this.fail();
         }
         final StringBuilder sb = new StringBuilder();
         do {
            sb.append((char)c);
            c = this.next();
         } while (isNamePart(c));
         localName = sb.toString();
      }
      return this.specFactory.create(descendant, false, attribute, false, null, null, null, null, 0, uri, localName, 0, null);
   }

   // reads a {...} delimited string, resolving entity and character references
   private String parseKey() {
      // Starts on '{' and returns with pos on the closing '}'; end of input inside the braces
      // fails.
      final StringBuilder sb = new StringBuilder();
      while (true) {
         final int c = this.next();
         switch (c) {
            case -1: {
               this.fail();
               continue;
            }
            case 125: {
               return sb.toString();
            }
            case 38: {
               this.appendReference(sb);
               continue;
            }
            default: {
               sb.append((char)c);
               continue;
            }
         }
      }
   }

   private IndexSpec selfNode(final boolean descendant) {
      return this.specFactory.create(descendant, true, false, false, null, null, null, null, 0, null, null, 0, null);
   }

   /**
    * Reads the named static int field of MinetraIndexIf; an unknown name raises error 100.
    */
   private int lookupTypeConstant(final String fieldName) {
      try {
         return MinetraIndexIf.class.getField(fieldName).getInt(null);
      }
      catch (NoSuchFieldException ex) {
         throw new MinetraException(100, ex, "Unknown field " + fieldName);
      }
      catch (IllegalAccessException ex) {
         throw new MinetraException(2, ex);
      }
   }

   /**
    * Entered at '<'. The text up to '>' gets the prefix 'TYPE_', so '<STRING>' looks up
    * TYPE_STRING. A full-text spec takes up to two colon fields: an analyzer class name, then
    * comma-separated option names. Each option name is looked up with the prefix 'FTI_' and ORed
    * in. Example: '<FULL_TEXT::X,Y>' has no analyzer and the options FTI_X | FTI_Y.
    */
   private void parseTypeSpec(final IndexSpec indexSpec) {
      int c = this.next();
      if (!isTypeChar(c)) {
         this.fail();
      }
      final StringBuilder sb = new StringBuilder("TYPE_");
      do {
         sb.append((char)c);
         c = this.next();
      } while (isTypeChar(c));
      if (!this.consumeIf(62)) {
         this.fail();
      }
      final String typeString = sb.toString();
      final String[] split = typeString.split(":");
      // Outside the full-text form, any colon makes the type string invalid.
      if (!split[0].equals("TYPE_FULL_TEXT")) {
         if (split.length == 1) {
            indexSpec.setType(this.lookupTypeConstant(split[0]));
            return;
         }
         throw new MinetraException(100, null, "Invalid type string " + typeString);
      }
      else {
         if (split.length < 1 || split.length > 3) {
            throw new MinetraException(100, null, "Invalid type string " + typeString);
         }
         indexSpec.setType(0);
         int options = 0;
         String analyzerClassName = null;
         if (split.length >= 2 && split[1].length() > 0) {
            analyzerClassName = split[1];
         }
         if (split.length == 3) {
            final String[] optionNames = split[2].split(",");
            for (int j = 0; j < optionNames.length; ++j) {
               options |= this.lookupTypeConstant("FTI_" + optionNames[j]);
            }
         }
         // One fixed flag is always ORed into the options before the indexer is built.
         final FullTextIndexer fullText = new FullTextIndexer(options |= 67108864, analyzerClassName);
         indexSpec.setFullTextInfo(fullText);
         return;
      }
   }

   private static boolean isNameStart(final int c) {
      // Accepts ':', ASCII letters, '_' and any code of 128 or above.
      return c == 58 || (c >= 65 && c <= 90) || c == 95 || (c >= 97 && c <= 122) || c >= 128;
   }

   private static boolean isNamePart(final int c) {
      return c == 45 || c == 46 || (c >= 48 && c <= 57) || isNameStart(c);
   }

   /**
    * Collects characters from the current one up to, but not including, ';' and leaves pos on the
    * ';'. The caller's next call then moves past it.
    */
   private String readUntilSemicolon() {
      final StringBuilder sb = new StringBuilder();
      int c = this.peekChar();
      do {
         if (c == -1) {
            this.fail();
         }
         sb.append((char)c);
         c = this.next();
      } while (c != 59);
      return sb.toString();
   }

   /**
    * Entered at '&'. '&#NN;' is decimal and '&#xNN;' is hexadecimal, and either is appended as a
    * code point. Named references cover amp, apos, gt, lt, quot and the brace names. Example:
    * '&#x41;' reads '41' with radix 16 and appends 'A'.
    */
   private void appendReference(final StringBuilder sb) {
      int c = this.next();
      if (c == 35) {
         int radix = 10;
         if ((c = this.next()) == 120) {
            radix = 16;
            this.next();
         }
         final String number = this.readUntilSemicolon();
         int value;
         try {
            value = Integer.parseInt(number, radix);
         }
         catch (NumberFormatException ex) {
            throw new MinetraException(100, ex, "Invalid character reference");
         }
         sb.appendCodePoint(value);
      }
      else {
         final String name = this.readUntilSemicolon();
         char value;
         if (name.equals("amp")) {
            value = '&';
         }
         else if (name.equals("apos")) {
            value = '\'';
         }
         else if (name.equals("gt")) {
            value = '>';
         }
         else if (name.equals("lbrace") || name.equals("lcub")) {
            value = '{';
         }
         else if (name.equals("lt")) {
            value = '<';
         }
         else if (name.equals("quot")) {
            value = '\"';
         }
         else {
            if (!name.equals("rbrace") && !name.equals("rcub")) {
               throw new MinetraException(100, "Unknown entity reference \"" + name + '\"');
            }
            value = '}';
         }
         sb.append(value);
      }
   }

   private static boolean isTypeChar(final int c) {
      // Allows letters, '_', ':', '.' and ',', but not digits, so analyzer class names with dots
      // can be written.
      return (c >= 65 && c <= 90) || (c >= 97 && c <= 122) || c == 95 || c == 58 || c == 46 || c == 44;
   }
}
