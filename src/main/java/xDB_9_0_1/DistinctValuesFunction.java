/*
 * Implements a distinct-values function over an atomized input sequence, with an optional
 * collation argument. The result is lazy: each nextItem call pulls atomized items until one is not
 * yet in a TreeSet ordered by TransientValueComparator, so the first occurrence of each value is
 * kept, in input order. The comparator treats all zeros as equal and NaN as equal to NaN, and
 * orders values that cannot be compared by their type codes.
 */
package xDB_9_0_1;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class DistinctValuesFunction implements FunctionDefinition
{

   public ResultSequence createResult(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final AbstractFunction[] args)
   {
      return new DistinctResult(info, context, ordered, args);
   }

   public boolean acceptsArgCount(final int args)
   {
      return (args == 1) || (args == 2);
   }

   private static final class DistinctResult extends ResultSequence
   {
      /**
       * Holds every value returned so far and is set to null once the source is exhausted.
       */
      private Set<Item> seen;
      private ResultSequence source;

      private DistinctResult(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final AbstractFunction[] args)
      {
         super(info, context);
         StringCollation collator;
         // With one argument no collation is used; with a second argument, its item is converted
         // to a collation through XQueryCasts.
         if(args.length == 1)
            collator = null;
         else
         {
            final ResultSequence collResult = args[1].evaluate(context, true);
            final Item collValue = collResult.computeItem();
            collator = XQueryCasts.collation(info, collValue, context);
         }

         final Comparator<Item> tCmp = new TransientValueComparator(collator);
         seen = new TreeSet<Item>(tCmp);
         // Atomizing turns nodes into their typed values before they are compared.
         source = args[0].evaluate(context, ordered).atomize();
      }

      @Override
      public Item nextItem()
      {
         while(true)
         {
            final Item value = source.nextItem();
            if(value == null)
            {
               seen = null;
               return null;
            }

            // add returns false when the comparator reports 0 against a stored value, which is how
            // duplicates are skipped. Example: the input 0, -0, NaN, NaN yields only 0 and NaN.
            final boolean added = seen.add(value);
            if(added)
               return value;
         }
      }

      @Override
      public int getProperties()
      {
         return source.getProperties() | 1;
      }
   }

   static class TransientValueComparator implements Comparator<Item>
   {
      private final StringCollation collator;

      public TransientValueComparator(StringCollation c)
      {
         collator = c;
      }

      public int compare(Item n1, Item n2)
      {
         // An item is always equal to itself, so no comparison is made.
         if(n1 == n2)
            return 0;

         // zeros of any sign are equal, and NaN equals NaN
         if(n1.isNumber() && n2.isNumber())
         {
            final AtomicValue number1 = n1.asNumber();
            final AtomicValue number2 = n2.asNumber();
            final boolean same = (number1.isZero() && number2.isZero()) || (number1.isNaN() && number2.isNaN());
            if(same)
               return 0;
         }
         try
         {
            return n1.compareValue(n2, collator);
         }
         catch(final com.minetra.error.xquery.MinetraXQueryTypeException incomparable)
         {
            // values that cannot be compared are distinct: they are kept apart by their types
            return Short.compare(n1.getTypeCode(), n2.getTypeCode());
         }
      }
   }

   public SequenceType getSignature()
   {
      return SequenceType.ofSchemaTypeCardinality((short) 348, (short) 1);
   }

   public boolean isUpdating()
   {
      return false;
   }
}
