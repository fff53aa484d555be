/*
 * Runs the create-replica command, which lists, registers or unregisters the federation's
 * replicator ids and can copy the federation to a new bootstrap path. runInSession first settles
 * which options apply, then reads the registered ids once. It then registers, unregisters and
 * replicates in that order, printing each outcome to standard output.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.PrintStream;
import java.util.Iterator;

public class CreateReplicaCommand extends SessionCommand {

  public CreateReplicaCommand() {
    super("create a replica", false, SUPERUSER_NAME);
  }

  @Override
  @SuppressWarnings("javadoc")
  public void addStandardOptions() {
    super.addStandardOptions();
    addTypedLongOption("replicaid", "replica id to register on master", String.class);
    addTypedLongOption("replicabootstrappath", "full bootstrap path of new target replica\n(--federation is the master bootstrap URL)", String.class);
    addTypedLongOption("add", "add replica id to federation", String.class);
    addTypedLongOption("remove", "remove replica id from federation", String.class);
    addLongOnlyFlag("list", "list all replica ids of federation");
  }

  @Override
  @SuppressWarnings("javadoc")
  public void printDescription(PrintStream ps) {

    ps.println("    when using option '--list', all other options ignored");
    ps.println("    when using option '--replicaid', options '--add' and '--remove' are ignored");
    ps.println();
  }

  @Override
  @SuppressWarnings("javadoc")
  public void runInSession(CommandContext context, MinetraSessionIf session) {

    MinetraFederationIf federation = session.getFederation();

    String replicaId = context.getOptionalValue("replicaid");
    String toAdd = context.getOptionalValue("add");
    String toRemove = context.getOptionalValue("remove");
    boolean listAll = context.getBoolean("list");

    // Option precedence: --list clears every other id, so only the listing happens; otherwise
    // --replicaid takes the place of --add and drops --remove. For example, --replicaid r1
    // --remove r2 registers r1 and leaves r2 registered.
    if (listAll) {

      if (replicaId != null || toAdd != null || toRemove != null) {
        context.log("when using option '--list', all other options ignored");
      }

      toRemove = null;
      toAdd = null;
      replicaId = null;
    } else if (replicaId != null) {

      if (toAdd != null || toRemove != null) {
        context.log("when using option '--replicaid', options '--add' and '--remove' are ignored");
      }

      toAdd = replicaId;
      toRemove = null;
    }

    // A single pass over the registered ids prints them when listing and also records whether the
    // add and remove targets already exist, which decides the steps below.
    Iterator<String> existingReplicas = federation.getReplicators();
    boolean toRemoveExists = false;
    boolean toAddExists = false;

    if (listAll && !existingReplicas.hasNext()) {
      System.out.println("no replicators to list");
    }

    while (existingReplicas.hasNext()) {
      String currentId = existingReplicas.next();

      if (currentId.equals(toAdd)) {
        toAddExists = true;
      }
      if (currentId.equals(toRemove)) {
        toRemoveExists = true;
      }

      if (listAll) {
        System.out.println("replicaId: '" + currentId + "'");
      }

    }

    if (listAll) {
      return; // listing excludes adding, removing and replicating
    }

    // Adding an id that is already present, or removing one that is absent, only prints a skip
    // message; both can run in one call, with the add first.
    if (toAdd != null) {
      if (toAddExists) {
        System.out.println("replicaId: '" + toAdd + "' already exists, skipped");
      } else {
        federation.registerReplicator(toAdd);
        System.out.println("replicaId: '" + toAdd + "' added");
      }
    }

    if (toRemove != null) {
      if (!toRemoveExists) {
        System.out.println("replicaId: '" + toRemove + "' not exists, skipped");
      } else {
        federation.unregisterReplicator(toRemove);
        System.out.println("replicaId: '" + toRemove + "' removed");
      }
    }

    // Read after the registration steps, so an id given with --replicaid is registered before the
    // full copy to the new path starts; replicateFully receives null as its second argument.
    String newBootstrapLocation = context.getOptionalValue("replicabootstrappath");
    if (newBootstrapLocation != null) {
      System.out.println("Creating replica at: " + newBootstrapLocation);
      federation.replicateFully(newBootstrapLocation, null);
      System.out.println("Replica successfully created");
    }
  }

  @Override
  public String getCommandName() {
    return "create-replica";
  }
}
