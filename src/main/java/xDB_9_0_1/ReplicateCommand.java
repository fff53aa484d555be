package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Manages the replication of a replica federation. With --master and --replicator the replica
 * follows the given master under the given id; with --tomaster it stops replicating and goes on
 * as a master of its own. Without options it prints the master and id it replicates from.
 * New replicas are made with create-replica.
 */
public class ReplicateCommand extends SessionCommand
{
	public ReplicateCommand()
	{
		super("show or change the replication of a replica federation", false, SUPERUSER_NAME);
	}

	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addTypedLongOption("master", "URL of the master to replicate from", String.class);
		addTypedLongOption("replicator", "replicator id registered at the master", String.class);
		addLongOnlyFlag("tomaster", "stop replicating and turn the replica into a master");
	}

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
	{
		MinetraFederationIf federation = session.getFederation();
		MinetraDriverIf driver = session.getDriver();
		String master = context.getOptionalValue("master");
		String replicatorId = context.getOptionalValue("replicator");
		if (context.getBoolean("tomaster"))
		{
			if (master != null || replicatorId != null)
			{
				context.log("when using option '--tomaster', options '--master' and '--replicator' are ignored");
			}
			federation.turnReplicatorIntoMaster();
			context.log("Replica turned into a master");
		}
		else if (master != null || replicatorId != null)
		{
			if (master == null || replicatorId == null)
			{
				throw new ConfigurationException("Options --master and --replicator must be given together");
			}
			federation.reconfigureReplicator(master, replicatorId);
			context.log("Replicating from " + master + " as '" + replicatorId + "'");
		}
		else
		{
			String currentMaster = driver.getReplicatorMaster();
			if (currentMaster == null)
			{
				context.log("federation is not a replica");
			}
			else
			{
				context.log("master: '" + currentMaster + "'");
				context.log("replicaId: '" + driver.getReplicatorId() + "'");
			}
		}
	}

	@Override
	public String getCommandName()
	{
		return "replicate";
	}
}
