package xDB_9_0_1;

/**
 * Checkpoint information of a replica that has index plugins. The redo of the replica hands
 * every transaction to the plugins again after a restart, so any transaction that started after
 * the checkpoint (an id above the last transaction id of the checkpoint) counts as open at the
 * checkpoint as well as the transactions that were listed in it.
 */
public final class ReplicaCheckpointInfo extends TransactionTable
{
    public ReplicaCheckpointInfo(int numTrans, long lastTransactionId)
    {
        super(numTrans, lastTransactionId);
    }

    @Override
    public boolean contains(long id)
    {
        return containsId(id) || id > getLastTransactionId();
    }
}
