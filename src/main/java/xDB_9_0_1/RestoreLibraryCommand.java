/*
 * Defines the 'restore-library' command. It reads a library backup from a file or from standard
 * input and passes the stream's channel, with an optional new bootstrap path, to the federation
 * factory's restoreLibrary.
 */
package xDB_9_0_1;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class RestoreLibraryCommand extends CommandLine
{
   public RestoreLibraryCommand()
   {
      super("restore a library from a backup");
   }

   @Override
   public void addStandardOptions()
   {
      super.addStandardOptions();
      addTypedLongOption("federation", "new bootstrap file path", String.class);
      addTypedLongOption("file", "input file (leave empty to read stdin)", String.class);
   }

   @Override
   public void execute(final CommandContext context) throws Exception
   {
      final String filename = context.getOptionalValue("file");
      // Without a file option, the stream wraps the standard input descriptor.
      final FileInputStream input = (filename == null) ? new FileInputStream(FileDescriptor.in) : new FileInputStream(filename);
      try
      {
         final String bootstrap = context.getOptionalValue("federation");
         final MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
         factory.restoreLibrary(input.getChannel(), bootstrap, null);
      }
      finally
      {
         // Only a stream opened on a named file is closed, so standard input stays open.
         if (filename != null)
         {
            input.close();
         }
      }
   }

    @Override
    public String getCommandName() {
        return "restore-library";
    }
}
