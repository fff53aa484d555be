/*
 * Implements an updating XQuery function that takes one atomic path string and queues a
 * modification instead of creating the library at once. When the modification is applied,
 * resolveLibrary walks the path from the context's namespace-resolving library and creates each
 * missing step. The same walk handles absolute paths, '.' and '..' steps, and with create set to
 * false it only looks libraries up. Evaluation itself returns an empty sequence.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.Collection;
import java.util.Collections;
import java.util.StringTokenizer;

public class CreateLibraryFunction extends TypedFunction
{
   /**
    * Describes one argument holding a single atomic value; getArgumentTypes returns it whatever
    * arity is asked, and acceptsArgCount admits only arity one.
    */
   private SequenceType[] argTypes = { SequenceType.ATOMIC_ONE };

   @Override
   public ResultSequence evaluate(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final ResultSequence[] args)
   {
      final Library from = context.getNamespaceResolver();
      // Only the first item of the argument is read, as a string.
      final String pathVal = args[0].nextItem().asString();

      // The library used for relative paths is captured now and reused when the modification is
      // applied.
      context.addModification(new CreateLibraryModification(info, from, pathVal), info);
      return new EmptyNodeIterator(info);
   }

   /**
    * The path is split on '/' with empty tokens dropped, so '/a//b/' yields the steps a and b. The
    * method returns the library reached by the last step, or the start library when there are no
    * steps. Example: from library L, the path '../x' with create true moves to L's parent P, then
    * returns P's child x, creating it first if it is absent.
    */
   public static Library resolveLibrary(final Library from, final String path, boolean create, final XQueryStackTraceElementImpl info)
   {
      final StringTokenizer tok = new StringTokenizer(path, "/");
      Library parentDir = from;
      // A leading slash restarts at the database root; the tokenizer has already dropped the slash
      // itself.
      if(path.startsWith("/"))
      {
         parentDir = from.getDatabase().getRoot();
      }

      LibraryNode sub = null;
      while(tok.hasMoreTokens())
      {
         final String pathStep = tok.nextToken();
         if(".".equals(pathStep))
            continue;
         if("..".equals(pathStep))
         {
            parentDir = parentDir.getParent();
            if(parentDir == null)
               throw new MinetraXQueryErrorException(info, "FODC0002", "A URI step while creating/retrieving a library exceeded the root library!");
            sub = parentDir;
            continue;
         }

         sub = parentDir.get(pathStep);
         if(sub == null)
         {
            if(!create)
               throw new MinetraXQueryErrorException(info, "FODC0002", "Library does not exist: " + path);

            // Each new library becomes the parent for the remaining steps, so a missing chain such
            // as a/b/c is created one level at a time.
            sub = parentDir.createLibrary();
            sub.setName(pathStep);
            parentDir.addLibrary(sub);
            parentDir = (Library)sub;
            continue;
         }

         // 201: library node type
         if(sub.getNodeType() != 201)
            throw new MinetraXQueryErrorException(info, "FODC0002", "A URI step while creating a library did not lead to a library: " + pathStep);

         parentDir = (Library)sub;
      }
      return parentDir;
   }

   private static class CreateLibraryModification extends Modification
   {
      private final Library library;
      private final String path;
      private final XQueryStackTraceElementImpl info;

      public CreateLibraryModification(final XQueryStackTraceElementImpl info, final Library from, final String path)
      {
         this.info = info;
         this.library = from;
         this.path = path;
      }

      @Override
      public Collection< ? extends StoredNode> getNodes()
      {
         return Collections.singleton(library);
      }

      @Override
      public void apply(final PendingUpdates.ModificationState modState)
      {
         resolveLibrary(library, path, true, info);
      }

      @Override
      public int getOrder()
      {
         return 5;
      }
   }

   public boolean acceptsArgCount(final int args)
   {
      return args == 1;
   }

   @Override
   public SequenceType[] getArgumentTypes(final int args)
   {
      return argTypes;
   }

   @Override
   public boolean isUpdating()
   {
      return true;
   }

   public SequenceType getSignature()
   {
      return SequenceType.ITEM_ZERO_OR_MORE;
   }
}
