/*
 * Command "suspend-diskwrites", run only under the superuser name, which either resumes disk
 * writes on the session's federation or suspends them with an option mask built from the flush,
 * checkpoint and sync flags.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public class SuspendDiskWritesCommand extends SessionCommand {

    public SuspendDiskWritesCommand() {
        super( "suspend or resume disk writes", false, SUPERUSER_NAME );
    }

    @Override
    public void addStandardOptions() {
        super.addStandardOptions();
        addLongOnlyFlag( "flush", "flush dirty cache pages" );
        addLongOnlyFlag( "checkpoint", "checkpoint" );
        addLongOnlyFlag( "sync", "sync files to disk" );
        addLongOnlyFlag( "resume", "resume disk writes" );
    }

    @Override
    public void runInSession( CommandContext context, MinetraSessionIf session ) throws Exception {
        MinetraFederationIf federation = session.getFederation();
        // Resume takes precedence, so any other flag given with it is ignored.
        if ( context.getBoolean( "resume" ) ) {
            federation.resumeDiskWrites();
        } else {
            // Flush adds 1, checkpoint 2 and sync 4; for example --flush --sync gives 5, and no
            // flags gives 0.
            int options = 0;
            if ( context.getBoolean( "flush" ) ) {
                options |= 1;
            }
            if ( context.getBoolean( "checkpoint" ) ) {
                options |= 2;
            }
            if ( context.getBoolean( "sync" ) ) {
                options |= 4;
            }
            federation.suspendDiskWrites( options );
        }
    }

    @Override
    public String getCommandName() {
        return "suspend-diskwrites";
    }
}
