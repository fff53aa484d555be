/*
 * Implements XPath-style comparisons among four value kinds: booleans, node sets, numbers and
 * strings. Each of =, <, <=, > and >= has one overload per operand pair, while inequality is a
 * single method that dispatches with instanceof checks. A comparison with a node set is
 * existential: it is true as soon as one node, or one pair of nodes, passes, and a walk over a set
 * that yields no node ends false. Relational tests turn node text into doubles through
 * parseNumber, and a node set facing a boolean is reduced to its own boolean value. ValueBase
 * declares no fields, so its calls share no state.
 */
package xDB_9_0_1;

public abstract class ValueBase {
   public boolean equalTo(XPathBoolean left, XPathBoolean right) {
      return left.getBooleanValue() == right.getBooleanValue();
   }

   /**
    * A node set facing a boolean is reduced to its own boolean value, so no node text is read; the
    * mirrored overload below does the same.
    */
   public boolean equalTo(XPathBoolean left, NodeSetValue right) {
      return left.getBooleanValue() == right.getBooleanValue();
   }

   /**
    * A boolean operand makes the comparison boolean: the number takes part through its boolean
    * form, not its numeric value.
    */
   public boolean equalTo(XPathBoolean left, XPathNumber right) {
      return left.getBooleanValue() == right.getBooleanValue();
   }

   /**
    * As with numbers, the string takes part only through its boolean form.
    */
   public boolean equalTo(XPathBoolean left, StringValue right) {
      return left.getBooleanValue() == right.getBooleanValue();
   }

   public boolean equalTo(NodeSetValue left, XPathBoolean right) {
      return left.getBooleanValue() == right.getBooleanValue();
   }

   // True as soon as any pair of nodes from the two sets has equal string values.
   public boolean equalTo(NodeSetValue left, NodeSetValue right) {
      // Both operands are unwrapped to their node sets before the nested walk.
      AbstractNodeSet set1 = left.getTypedValue();
      AbstractNodeSet set2 = right.getTypedValue();

      // Each set is walked from getNodeForBoolean, advancing with getLastNode until it returns
      // null; the inner walk restarts set2 for every node of set1, so up to n times m pairs are
      // tested.
      for(XmlNode node1 = set1.getNodeForBoolean(); node1 != null; node1 = set1.getLastNode()) {
         for(XmlNode node2 = set2.getNodeForBoolean(); node2 != null; node2 = set2.getLastNode()) {
            // Equality here is exact string equality: "1.0" and "1" do not match, while the number
            // overloads would treat them as equal.
            if (node1.getStringValue().equals(node2.getStringValue())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Each node's text is parsed to a double and tested against the number; for node text "1.0" and
    * number 1, 1.0 == 1.0 holds and the result is true.
    */
   public boolean equalTo(NodeSetValue left, XPathNumber right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         // Unparsable text gives NaN, and NaN equals nothing, including a number that is itself
         // NaN.
         if (this.parseNumber(node.getStringValue()) == d) {
            return true;
         }
      }

      return false;
   }

   /**
    * Node text is compared with the string exactly, case and whitespace included: a node " a" does
    * not match "a".
    */
   public boolean equalTo(NodeSetValue left, StringValue right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      String s = right.getStringValue();

      for(; node != null; node = set.getLastNode()) {
         if (node.getStringValue().compareTo(s) == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Mirrors the boolean-versus-number case: only boolean forms are compared.
    */
   public boolean equalTo(XPathNumber left, XPathBoolean right) {
      return left.getBooleanValue() == right.getBooleanValue();
   }

   /**
    * Mirror of the node-set-versus-number test; operand order does not change equality.
    */
   public boolean equalTo(XPathNumber left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) == d) {
            return true;
         }
      }

      return false;
   }

   /**
    * Plain double equality: 0.0 equals -0.0, and NaN never equals anything.
    */
   public boolean equalTo(XPathNumber left, XPathNumber right) {
      return left.getNumberValue() == right.getNumberValue();
   }

   /**
    * A number beside a string compares numerically, with the string side contributing its number
    * value.
    */
   public boolean equalTo(XPathNumber left, StringValue right) {
      return left.getNumberValue() == right.getNumberValue();
   }

   /**
    * A boolean again decides the comparison type: only boolean forms are compared.
    */
   public boolean equalTo(StringValue left, XPathBoolean right) {
      return left.getBooleanValue() == right.getBooleanValue();
   }

   /**
    * Mirror of the node-set-versus-string test.
    */
   public boolean equalTo(StringValue left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      String s = left.getStringValue();

      for(; node != null; node = set.getLastNode()) {
         if (node.getStringValue().compareTo(s) == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Mirror of the number-versus-string test.
    */
   public boolean equalTo(StringValue left, XPathNumber right) {
      return left.getNumberValue() == right.getNumberValue();
   }

   /**
    * Two strings compare by content; compareTo == 0 gives the same answer as equals here.
    */
   public boolean equalTo(StringValue left, StringValue right) {
      return left.getStringValue().compareTo(right.getStringValue()) == 0;
   }

   /**
    * Inequality for any pair of operands. A boolean on either side compares truth values; a node
    * set differs from the other operand if any one of its nodes does; otherwise numbers are
    * compared when either side is a number, and strings in all other cases.
    */
   public boolean notEqualTo(XPathValue left, XPathValue right) {
      // The boolean test has to come first: a boolean against a node set then compares truth
      // values instead of looking at nodes, in line with equalTo.
      if (left instanceof XPathBoolean || right instanceof XPathBoolean) {
         return left.getBooleanValue() != right.getBooleanValue();
      }
      // For two node sets the result is true when any pair differs, so {"a","b"} != {"a"} is true
      // through the pair "b","a", while {"a","b"} = {"a"} is true as well.
      if (left instanceof NodeSetValue && right instanceof NodeSetValue) {
         AbstractNodeSet set1 = left.getTypedValue();
         AbstractNodeSet set2 = right.getTypedValue();
         for(XmlNode node1 = set1.getNodeForBoolean(); node1 != null; node1 = set1.getLastNode()) {
            for(XmlNode node2 = set2.getNodeForBoolean(); node2 != null; node2 = set2.getLastNode()) {
               if (!node1.getStringValue().equals(node2.getStringValue())) {
                  return true;
               }
            }
         }
         // False only when every pair matched or either set yielded no node.
         return false;
      }
      if (left instanceof NodeSetValue || right instanceof NodeSetValue) {
         // Exactly one side is a node set here; the other side decides whether nodes are compared
         // as numbers or as strings.
         AbstractNodeSet set = (left instanceof NodeSetValue ? left : right).getTypedValue();
         XPathValue other = left instanceof NodeSetValue ? right : left;
         for(XmlNode node = set.getNodeForBoolean(); node != null; node = set.getLastNode()) {
            if (other instanceof XPathNumber) {
               // An unparsable node gives NaN, and NaN != x is true for every double, so a node
               // "x" against 5 makes the result true.
               if (this.parseNumber(node.getStringValue()) != other.getNumberValue()) {
                  return true;
               }
            } else if (!node.getStringValue().equals(other.getStringValue())) {
               // Any other operand is compared with the node by its string value.
               return true;
            }
         }
         // No node differed, or the set yielded none.
         return false;
      }
      // Between a number and a non-boolean, non-node-set value the comparison is numeric, using
      // each side's number value.
      if (left instanceof XPathNumber || right instanceof XPathNumber) {
         return left.getNumberValue() != right.getNumberValue();
      }
      // Only when neither side is a boolean, node set or number are string values compared.
      return !left.getStringValue().equals(right.getStringValue());
   }

   /**
    * Booleans order by their number forms; the boolean overloads below all compare number forms,
    * since the relational operators are numeric.
    */
   public boolean lessThan(XPathBoolean left, XPathBoolean right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   /**
    * The node set contributes booleanToNumber of its boolean value, 1.0 or 0.0; a boolean whose
    * number form is 1.0 against a set whose boolean value is true gives 1.0 < 1.0, which is false.
    */
   public boolean lessThan(XPathBoolean left, NodeSetValue right) {
      return left.getNumberValue() < this.booleanToNumber(right.getBooleanValue());
   }

   public boolean lessThan(XPathBoolean left, XPathNumber right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   public boolean lessThan(XPathBoolean left, StringValue right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   /**
    * Mirror: the node set's truth value becomes 1.0 or 0.0 on the left.
    */
   public boolean lessThan(NodeSetValue left, XPathBoolean right) {
      return this.booleanToNumber(left.getBooleanValue()) < right.getNumberValue();
   }

   /**
    * True if some pair has a smaller left number: for {"3","x"} and {"2","5"}, 3 < 2 fails, 3 < 5
    * succeeds and the walk stops there.
    */
   public boolean lessThan(NodeSetValue left, NodeSetValue right) {
      AbstractNodeSet set1 = left.getTypedValue();
      AbstractNodeSet set2 = right.getTypedValue();

      for(XmlNode node1 = set1.getNodeForBoolean(); node1 != null; node1 = set1.getLastNode()) {
         for(XmlNode node2 = set2.getNodeForBoolean(); node2 != null; node2 = set2.getLastNode()) {
            // Both texts are parsed inside the inner loop, so node1 is parsed once per node2; a
            // NaN on either side fails the test.
            if (this.parseNumber(node1.getStringValue()) < this.parseNumber(node2.getStringValue())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The number is read once before the walk; some node's parsed text must be below it.
    */
   public boolean lessThan(NodeSetValue left, XPathNumber right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) < d) {
            return true;
         }
      }

      return false;
   }

   /**
    * The string operand is turned into its number value once, so the test is numeric, never
    * lexical.
    */
   public boolean lessThan(NodeSetValue left, StringValue right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) < d) {
            return true;
         }
      }

      return false;
   }

   public boolean lessThan(XPathNumber left, XPathBoolean right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   /**
    * With the number on the left the test is d < node, so 3 against {"5"} is true here, while
    * {"5"} against 3 is false in the node-set-first overload.
    */
   public boolean lessThan(XPathNumber left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (d < this.parseNumber(node.getStringValue())) {
            return true;
         }
      }

      return false;
   }

   public boolean lessThan(XPathNumber left, XPathNumber right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   /**
    * Number against string: the string's number value is used.
    */
   public boolean lessThan(XPathNumber left, StringValue right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   public boolean lessThan(StringValue left, XPathBoolean right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   /**
    * Mirror of the number-first case, with the string's number value on the left.
    */
   public boolean lessThan(StringValue left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (d < this.parseNumber(node.getStringValue())) {
            return true;
         }
      }

      return false;
   }

   public boolean lessThan(StringValue left, XPathNumber right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   /**
    * Two strings are ordered by their number values, not lexically.
    */
   public boolean lessThan(StringValue left, StringValue right) {
      return left.getNumberValue() < right.getNumberValue();
   }

   /**
    * lessOrEqual repeats the lessThan layout with <=; boolean operands compare their number forms.
    */
   public boolean lessOrEqual(XPathBoolean left, XPathBoolean right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   /**
    * The node set is reduced to 1.0 or 0.0 through booleanToNumber, so the result depends only on
    * the two truth values.
    */
   public boolean lessOrEqual(XPathBoolean left, NodeSetValue right) {
      return left.getNumberValue() <= this.booleanToNumber(right.getBooleanValue());
   }

   public boolean lessOrEqual(XPathBoolean left, XPathNumber right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   public boolean lessOrEqual(XPathBoolean left, StringValue right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   public boolean lessOrEqual(NodeSetValue left, XPathBoolean right) {
      return this.booleanToNumber(left.getBooleanValue()) <= right.getNumberValue();
   }

   /**
    * Existential over all pairs, like lessThan; a set holding only the text "x" never satisfies
    * it, because NaN <= y is false.
    */
   public boolean lessOrEqual(NodeSetValue left, NodeSetValue right) {
      AbstractNodeSet set1 = left.getTypedValue();
      AbstractNodeSet set2 = right.getTypedValue();

      for(XmlNode node1 = set1.getNodeForBoolean(); node1 != null; node1 = set1.getLastNode()) {
         for(XmlNode node2 = set2.getNodeForBoolean(); node2 != null; node2 = set2.getLastNode()) {
            if (this.parseNumber(node1.getStringValue()) <= this.parseNumber(node2.getStringValue())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The number is read once; the first node whose parsed text is at most that number ends the
    * walk with true.
    */
   public boolean lessOrEqual(NodeSetValue left, XPathNumber right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) <= d) {
            return true;
         }
      }

      return false;
   }

   /**
    * The string is converted once to its number value before walking the nodes.
    */
   public boolean lessOrEqual(NodeSetValue left, StringValue right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) <= d) {
            return true;
         }
      }

      return false;
   }

   public boolean lessOrEqual(XPathNumber left, XPathBoolean right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   /**
    * Number first, so the test reads d <= node.
    */
   public boolean lessOrEqual(XPathNumber left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (d <= this.parseNumber(node.getStringValue())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Plain double test; NaN on either side makes it false.
    */
   public boolean lessOrEqual(XPathNumber left, XPathNumber right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   public boolean lessOrEqual(XPathNumber left, StringValue right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   public boolean lessOrEqual(StringValue left, XPathBoolean right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   /**
    * Mirror of the number-first form, with the string's number value on the left.
    */
   public boolean lessOrEqual(StringValue left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (d <= this.parseNumber(node.getStringValue())) {
            return true;
         }
      }

      return false;
   }

   public boolean lessOrEqual(StringValue left, XPathNumber right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   /**
    * Two strings, compared by their number values.
    */
   public boolean lessOrEqual(StringValue left, StringValue right) {
      return left.getNumberValue() <= right.getNumberValue();
   }

   /**
    * greaterThan is its own test, not the negation of lessOrEqual: with a NaN operand both return
    * false.
    */
   public boolean greaterThan(XPathBoolean left, XPathBoolean right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   /**
    * As in lessThan, the node set enters as 1.0 or 0.0 from its boolean value.
    */
   public boolean greaterThan(XPathBoolean left, NodeSetValue right) {
      return left.getNumberValue() > this.booleanToNumber(right.getBooleanValue());
   }

   public boolean greaterThan(XPathBoolean left, XPathNumber right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   public boolean greaterThan(XPathBoolean left, StringValue right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   public boolean greaterThan(NodeSetValue left, XPathBoolean right) {
      return this.booleanToNumber(left.getBooleanValue()) > right.getNumberValue();
   }

   /**
    * True for the first pair whose left number exceeds the right; {"x"} > {"1"} is false because
    * NaN > 1 is false.
    */
   public boolean greaterThan(NodeSetValue left, NodeSetValue right) {
      AbstractNodeSet set1 = left.getTypedValue();
      AbstractNodeSet set2 = right.getTypedValue();

      for(XmlNode node1 = set1.getNodeForBoolean(); node1 != null; node1 = set1.getLastNode()) {
         for(XmlNode node2 = set2.getNodeForBoolean(); node2 != null; node2 = set2.getLastNode()) {
            if (this.parseNumber(node1.getStringValue()) > this.parseNumber(node2.getStringValue())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Some node's parsed text must exceed the number, which is read once before the walk.
    */
   public boolean greaterThan(NodeSetValue left, XPathNumber right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) > d) {
            return true;
         }
      }

      return false;
   }

   public boolean greaterThan(NodeSetValue left, StringValue right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) > d) {
            return true;
         }
      }

      return false;
   }

   public boolean greaterThan(XPathNumber left, XPathBoolean right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   /**
    * The number-first form tests d > node, so 3 > {"1","5"} is true through the node "1".
    */
   public boolean greaterThan(XPathNumber left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (d > this.parseNumber(node.getStringValue())) {
            return true;
         }
      }

      return false;
   }

   public boolean greaterThan(XPathNumber left, XPathNumber right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   /**
    * Number against string, using the string's number value.
    */
   public boolean greaterThan(XPathNumber left, StringValue right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   public boolean greaterThan(StringValue left, XPathBoolean right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   public boolean greaterThan(StringValue left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (d > this.parseNumber(node.getStringValue())) {
            return true;
         }
      }

      return false;
   }

   public boolean greaterThan(StringValue left, XPathNumber right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   /**
    * Strings are compared by number value here too.
    */
   public boolean greaterThan(StringValue left, StringValue right) {
      return left.getNumberValue() > right.getNumberValue();
   }

   /**
    * greaterOrEqual follows the same layout with >=; with NaN on either side it is false, just
    * like lessThan, so the two are not complements.
    */
   public boolean greaterOrEqual(XPathBoolean left, XPathBoolean right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   /**
    * Node set reduced to 1.0 or 0.0 through booleanToNumber.
    */
   public boolean greaterOrEqual(XPathBoolean left, NodeSetValue right) {
      return left.getNumberValue() >= this.booleanToNumber(right.getBooleanValue());
   }

   public boolean greaterOrEqual(XPathBoolean left, XPathNumber right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   public boolean greaterOrEqual(XPathBoolean left, StringValue right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   public boolean greaterOrEqual(NodeSetValue left, XPathBoolean right) {
      return this.booleanToNumber(left.getBooleanValue()) >= right.getNumberValue();
   }

   /**
    * True for the first pair with left >= right; texts "2" and "2.0" satisfy it, since both parse
    * to 2.0.
    */
   public boolean greaterOrEqual(NodeSetValue left, NodeSetValue right) {
      AbstractNodeSet set1 = left.getTypedValue();
      AbstractNodeSet set2 = right.getTypedValue();

      for(XmlNode node1 = set1.getNodeForBoolean(); node1 != null; node1 = set1.getLastNode()) {
         for(XmlNode node2 = set2.getNodeForBoolean(); node2 != null; node2 = set2.getLastNode()) {
            if (this.parseNumber(node1.getStringValue()) >= this.parseNumber(node2.getStringValue())) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The number is read once; any node parsing to at least it gives true.
    */
   public boolean greaterOrEqual(NodeSetValue left, XPathNumber right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) >= d) {
            return true;
         }
      }

      return false;
   }

   public boolean greaterOrEqual(NodeSetValue left, StringValue right) {
      AbstractNodeSet set = left.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = right.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (this.parseNumber(node.getStringValue()) >= d) {
            return true;
         }
      }

      return false;
   }

   public boolean greaterOrEqual(XPathNumber left, XPathBoolean right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   /**
    * Number first, so the test reads d >= node.
    */
   public boolean greaterOrEqual(XPathNumber left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (d >= this.parseNumber(node.getStringValue())) {
            return true;
         }
      }

      return false;
   }

   public boolean greaterOrEqual(XPathNumber left, XPathNumber right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   public boolean greaterOrEqual(XPathNumber left, StringValue right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   public boolean greaterOrEqual(StringValue left, XPathBoolean right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   /**
    * Mirror of the number-first form, with the string's number value on the left.
    */
   public boolean greaterOrEqual(StringValue left, NodeSetValue right) {
      AbstractNodeSet set = right.getTypedValue();
      XmlNode node = set.getNodeForBoolean();
      double d = left.getNumberValue();

      for(; node != null; node = set.getLastNode()) {
         if (d >= this.parseNumber(node.getStringValue())) {
            return true;
         }
      }

      return false;
   }

   public boolean greaterOrEqual(StringValue left, XPathNumber right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   /**
    * Two strings, compared by their number values.
    */
   public boolean greaterOrEqual(StringValue left, StringValue right) {
      return left.getNumberValue() >= right.getNumberValue();
   }

   /**
    * Maps a node set's truth value to 1.0 or 0.0 so that it can meet a boolean's number form in
    * relational tests.
    */
   public double booleanToNumber(boolean b) {
      return b ? (double)1.0F : (double)0.0F;
   }

   // Unparsable text yields NaN, so every comparison against it is false.
   public double parseNumber(String s) {
      // Double.valueOf ignores surrounding whitespace and accepts exponent forms: " 12 " gives
      // 12.0, "1e3" gives 1000.0, and "12px" throws and is turned into NaN.
      try {
         return Double.valueOf(s);
      } catch (NumberFormatException e) {
         return Double.NaN;
      }
   }

   /**
    * Same parse as parseNumber, applied to a node's string value.
    */
   public double parseNodeNumber(XmlNode node) {
      try {
         return Double.valueOf(node.getStringValue());
      } catch (NumberFormatException e) {
         return Double.NaN;
      }
   }

   // Drops leading whitespace, collapses whitespace runs to their first character
   // and drops a single trailing whitespace character.
   public String normalize(String aString) {
      // The output never grows, so an array of the input length is enough.
      int len = aString.length();
      char[] resultArray = new char[len];
      // cOld starts as a space, so whitespace before the first non-whitespace character is
      // dropped.
      char cOld = ' ';
      int resultCounter = 0;

      for(int i = 0; i < len; ++i) {
         char c = aString.charAt(i);
         // A character is kept unless it and the last kept character are both whitespace, and cOld
         // advances only on kept characters. For "  a \t b " this keeps "a b " before the trailing
         // step, and for "a\t\nb" the run becomes the tab, giving "a\tb".
         if (!Character.isWhitespace(c) || !Character.isWhitespace(cOld)) {
            resultArray[resultCounter] = c;
            ++resultCounter;
            cOld = c;
         }
      }

      // After collapsing, at most one whitespace character can trail, so trimming a single one is
      // enough.
      if (resultCounter > 0) {
         if (Character.isWhitespace(resultArray[resultCounter - 1])) {
            return new String(resultArray, 0, resultCounter - 1);
         } else {
            return new String(resultArray, 0, resultCounter);
         }
      } else {
         // Empty or all-whitespace input yields the empty string.
         return "";
      }
   }
}
