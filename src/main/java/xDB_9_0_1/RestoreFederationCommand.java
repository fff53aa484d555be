/*
 * Command-line "restore" command that reads a federation backup from a named file or from standard
 * input and hands its channel to the federation factory, along with an optional new bootstrap
 * path.
 */
package xDB_9_0_1;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class RestoreFederationCommand extends CommandLine {
    public RestoreFederationCommand() {
        super("restore a complete federation from a backup");
    }

    @Override
    public boolean usesFederation() {
        return true;
    }

    @Override
    public void addStandardOptions() {
        super.addStandardOptions();
        addTypedLongOption("federation", "new bootstrap file path", String.class);
        addTypedLongOption("file", "input file (leave empty to read stdin)", String.class);
    }

    @Override
    public void execute(CommandContext context) throws Exception {
        String filename = context.getOptionalValue("file");
        // Without a file option, the command reads the process's standard input through
        // FileDescriptor.in.
        FileInputStream input = filename == null ? new FileInputStream(FileDescriptor.in) : new FileInputStream(filename);
        try {
            // The bootstrap value is passed as is, and is null when the option is absent.
            String bootstrap = context.getOptionalValue("federation");
            MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
            factory.restoreFederation(input.getChannel(), bootstrap, null);
        } finally {
            // Only a stream opened on a named file is closed, so standard input stays open.
            if (filename != null) {
                input.close();
            }
        }
    }

    @Override
    public String getCommandName() {
        return "restore";
    }
}
