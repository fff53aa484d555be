/*
 * Runs one path expression over every searchable library child at the same time and then serves
 * the collected items as a single result sequence. The constructor queues one SubResult task per
 * child, leaves the main session and blocks until each task has reported to completedResults, then
 * rejoins. Worker tasks clone the main session, or reuse an idle clone, evaluate their child fully
 * into a list and put the clone back in idleSessions; every clone is rolled back and terminated
 * once all tasks are done. Items are then read either merged by score through a heap or list by
 * list in child order, and node items are copied into the main session.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraInterruptedException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Evaluates a path expression on every searchable library child in parallel, each on a cloned
 * session, and returns the collected items.
 */
public final class ParallelPathResult extends ResultSequence
{
    private final PathExpression pathExpr;
    private final ConditionValue[] predicates;
    private final boolean ordered;
    private final PrintWriter optimizerDebug;
    private final PrintWriter queryPlanDebug;

    private final AbstractSession session;
    private final Lock lock = new ReentrantLock();
    /**
     * Holds the sub results in child order; it is emptied again as their lists are consumed.
     */
    private final Queue<SubResult> pendingResults = new LinkedList<SubResult>();
    /**
     * Sub results whose completion has not yet been taken from completedResults; waiting stops
     * when it is empty.
     */
    private final Collection<SubResult> inFlight = new HashSet<SubResult>();
    private final BlockingQueue<SubResult> completedResults = new LinkedBlockingQueue<SubResult>();
    /**
     * Cloned sessions whose task has finished, each kept with its rebound context and predicates
     * so that a later task can skip cloning.
     */
    private final Queue<SessionInfo> idleSessions = new ConcurrentLinkedQueue<SessionInfo>();
    private Iterator<Item> currentIterator;
    private MergedResultsQueue mergedResults;
    private boolean isMerged;
    private ExecStats stats;
    /**
     * -1 means no score has been recorded yet.
     */
    private double lastScore = -1;

    public ParallelPathResult(PathExpression pathExpr, XQueryContext queryContext, LibraryNode firstChild, ConditionValue[] preds, boolean ordered, ExecStats stats, PrintWriter optimizerDebug, PrintWriter queryPlanDebug)
    {
        super(pathExpr.getInfo(), queryContext);
        this.pathExpr = pathExpr;
        this.predicates = preds;
        this.ordered = ordered;
        this.stats = stats;
        this.optimizerDebug = optimizerDebug;
        this.queryPlanDebug = queryPlanDebug;

        this.session = firstChild.getSession();

        LibraryNode child = firstChild;
        while(child != null)
        {
            // Node type 201 is the only case cast to Library; other children are always queued.
            if(child.getNodeType() == 201)
            {
                Library domLibrary = (Library) child;
                if(domLibrary.getNonSearchable())
                {
                    child = child.nextLibraryChild();
                    continue; // nonsearchable libraries are skipped
                }
            }

            final SubResult subResult = new SubResult(child);
            pendingResults.add(subResult);
            inFlight.add(subResult);
            child = child.nextLibraryChild();
        }

        // Release the main session while the sub results are evaluated
        session.leave();

        try
        {
            final Executor executor = queryContext.getEvalState().getExecutor();
            for(final SubResult subResult : pendingResults)
            {
                executor.execute(subResult);
            }
            // Each task adds itself to completedResults exactly once, even on failure, so this
            // loop ends after one take per task.
            while(!inFlight.isEmpty())
            {
                SubResult subResult;
                try
                {
                    subResult = completedResults.take();
                }
                catch(InterruptedException e)
                {
                    cancelInFlight();
                    throw new MinetraInterruptedException(e);
                }
                inFlight.remove(subResult);
                // The first failure to arrive cancels the rest; if cancelling is itself
                // interrupted, the interrupt exception is thrown in place of this error.
                if(subResult.error != null)
                {
                    cancelInFlight();
                    throw subResult.error;
                }
            }
        }
        finally
        {
            // Runs on success and on failure alike, so the main session is rejoined and no cloned
            // session outlives the constructor.
            session.join();
            SessionInfo sessionInfo;
            while((sessionInfo = idleSessions.poll()) != null)
            {
                final AbstractSession session = sessionInfo.session;
                session.join();
                session.rollback();
                session.terminate();
            }
        }

        // Merge the sub results by score when all of them report a zero ordering count
        this.isMerged = allSubResultsUnordered();
        if(isMerged)
        {
            stats.addResults(1);
            mergedResults = buildMergedQueue();
        }
        // else: results are not in order: use FIFO
        else
        {
            // The first list is taken out here; nextUnordered takes the rest from the queue as
            // each one runs dry.
            currentIterator = pendingResults.remove().getResultIterator();
        }
    }

    /**
     * Interrupts the sessions of unfinished tasks and then still waits for every one of them to
     * report, so no worker holds a clone when the cleanup runs. An interrupt during that wait is
     * remembered and rethrown only after the wait ends.
     */
    private void cancelInFlight()
    {
        for(final SubResult unfinished : inFlight)
        {
            unfinished.interrupt();
        }
        InterruptedException ie = null;
        while(!inFlight.isEmpty())
        {
            SubResult subResult;
            try
            {
                subResult = completedResults.take();
            }
            catch(InterruptedException e)
            {
                if(ie == null) { ie = e; }
                continue;
            }
            inFlight.remove(subResult);
        }
        if(ie != null)
        {
            throw new MinetraInterruptedException(ie);
        }
    }

    @Override
    public Item nextItem()
    {
        if(isMerged) { return nextOrdered(); }
        return nextUnordered();
    }

    private Item nextUnordered()
    {
        // Empty lists are skipped one after another until an item is found or the queue is empty.
        while(!currentIterator.hasNext())
        {
            final SubResult currentResult = pendingResults.poll();
            if(currentResult == null)
            {
                currentIterator = null;
                return null;
            }
            currentIterator = currentResult.getResultIterator();
        }
        Item value = currentIterator.next();
        return rebindToSession(value);
    }

    /**
     * Items produced on a cloned session are copied into the main session; non-node items and
     * nodes already on it are returned unchanged.
     */
    private Item rebindToSession(Item v)
    {
        Item result = v;
        if(result.isNode())
        {
            StoredNode node = result.getNode();
            if(node.getSession() != session)
            {
                result = session.copyObject(node);
            }
        }
        return result;
    }

    private Item nextOrdered()
    {
        OrderedSubResult orderedSR = mergedResults.peek();
        if(orderedSR == null)
        {
            return null;
        }
        Item res = orderedSR.current;
        // Exhausted sub results sort last, so a null at the top means every list is used up.
        if(res == null)
        {
            return null;
        }
        orderedSR.advance();
        // The top entry's item has changed, so the heap is restored before the next call.
        mergedResults.reheapTop();
        final double newScore = res.getScore();
        // Scores are recorded only when they change; for items scored 0.9, 0.9, 0.5 the stats
        // receive 0.9 and 0.5.
        if(lastScore == -1 || lastScore != newScore)
        {
            stats.recordScore(newScore, 1);
            lastScore = newScore;
        }
        return rebindToSession(res);
    }

    @Override
    public int getProperties()
    {
        return SequentialPathResult.computeProperties(pathExpr, ordered);
    }

    private boolean allSubResultsUnordered()
    {
        for(final SubResult subResult : pendingResults)
        {
            final ExecStats instrumentation = subResult.getInstrumentation();
            if(instrumentation.getOrderStepCount() != 0) return false;
        }
        return true;
    }

    private MergedResultsQueue buildMergedQueue()
    {
        MergedResultsQueue queue = new MergedResultsQueue();
        SubResult currentResult;
        while((currentResult = pendingResults.poll()) != null)
        {
            queue.add(new OrderedSubResult(currentResult.getResultIterator()));
        }
        return queue;
    }

    /**
     * Keeps a clone together with the context and predicates built for it, since both depend on
     * that session.
     */
    private static final class SessionInfo
    {
        private final AbstractSession session;
        private final XQueryContext context;
        private final ConditionValue[] predicates;

        private SessionInfo(AbstractSession session, XQueryContext queryContext, ConditionValue[] preds)
        {
            this.session = session;
            this.context = queryContext;
            this.predicates = preds;
        }
    }

    private final class SubResult implements Runnable
    {
        private final LibraryNode pathChild;
        private AbstractSession session;
        private Collection<Item> results;
        private RuntimeException error;
        private ExecStats instrumentation;

        private SubResult(LibraryNode libraryChild)
        {
            this.pathChild = libraryChild;
        }

        /**
         * Catching into error and adding to completedResults in finally lets the constructor learn
         * of every outcome from the queue alone.
         */
        public void run()
        {
            try
            {
                runOnSession();
            }
            catch(RuntimeException rte)
            {
                error = rte;
            }
            finally
            {
                completedResults.add(this);
            }
        }

        private void runOnSession()
        {
            SessionInfo sessionInfo = idleSessions.poll();
            final XQueryContext localContext;
            final ConditionValue[] localPreds;
            if(sessionInfo == null)
            {
                // Sessions are cloned one at a time, with the main session joined
                lock.lock();
                ParallelPathResult.this.session.join();
                try
                {
                    session = ParallelPathResult.this.session.cloneSession();
                    localContext = createContext();
                    localPreds = createPredicates();
                }
                finally
                {
                    ParallelPathResult.this.session.leave();
                    lock.unlock();
                }
                sessionInfo = new SessionInfo(session, localContext, localPreds);
            }
            else
            {
                session = sessionInfo.session;
                localContext = sessionInfo.context;
                localPreds = sessionInfo.predicates;
            }
            // The same clone can serve a later task, but only once this one has left it and
            // returned it to idleSessions.
            session.join();
            try
            {
                // The library child belongs to the main session and is copied into the clone
                // before evaluation.
                final LibraryNode child = session.copyObject(pathChild);
                evaluateChild(child, localContext, localPreds);
            }
            finally
            {
                session.leave();
                idleSessions.add(sessionInfo);
            }
        }

        private XQueryContext createContext()
        {
            return ParallelPathResult.this.context.withSession(session);
        }

        /**
         * Copies the predicate array only when one of them rebinds; rebind returning null keeps
         * the old predicate. With three predicates of which only the second rebinds, the result is
         * [old0, new1, old2]; if none rebinds the shared array is returned.
         */
        private ConditionValue[] createPredicates()
        {
            int size = predicates.length;
            ConditionValue[] localPreds = null;
            for(int i = 0; i < size; i++)
            {
                final ConditionValue oldPred = predicates[i];
                final ConditionValue newPred = oldPred.rebind(session);
                if(newPred == null)
                {
                    if(localPreds != null)
                    {
                        localPreds[i] = oldPred;
                    }
                }
                else
                {
                    if(localPreds == null)
                    {
                        localPreds = new ConditionValue[size];
                        // Predicates before the first rebound one were left unchanged and are
                        // copied over as they are.
                        System.arraycopy(predicates, 0, localPreds, 0, i);
                    }
                    localPreds[i] = newPred;
                }
            }
            return localPreds == null ? predicates : localPreds;
        }

        private void evaluateChild(LibraryNode child, XQueryContext queryContext, ConditionValue[] localPreds)
        {
            instrumentation = new ExecStats();
            final ResultSequence result =
                pathExpr.evaluate(queryContext, child, localPreds, ordered,
                                          instrumentation, false,
                                          optimizerDebug, queryPlanDebug);
            // The whole result is drained here, on the worker thread while the clone is joined,
            // because the clones are terminated before any item is served.
            final Collection<Item> values = new ArrayList<Item>();
            Item value;
            while((value = result.nextItem()) != null)
            {
                values.add(value);
            }
            results = values;
        }

        public ExecStats getInstrumentation() { return instrumentation; }

        private Iterator<Item> getResultIterator()
        {
            return results.iterator();
        }

        private void interrupt()
        {
            // The field is read once, so the null check and the call see the same session; it is
            // null if the task has not yet picked a session.
            final AbstractSession current = session;
            if(current != null)
            {
                current.interrupt();
            }
        }
    }

    private static final class OrderedSubResult
    {
        private Iterator<Item> values;
        /**
         * One-item lookahead used as the heap key; null means the iterator is exhausted, including
         * when it was empty from the start.
         */
        private Item current;

        private OrderedSubResult(Iterator<Item> values)
        {
            this.values = values;
            if(values.hasNext())
            {
                current = values.next();
            }
        }

        private void advance()
        {
            if(values.hasNext())
            {
                current = values.next();
            }
            else
            {
                current = null;
            }
        }
    }

    /**
     * Heap ordering sub results by descending score of their current item;
     * exhausted entries sort last.
     */
    private static final class MergedResultsQueue extends BinaryHeapQueue<OrderedSubResult>
    {
        private MergedResultsQueue() {}

        @Override
        public boolean lessThan(OrderedSubResult v1, OrderedSubResult v2)
        {
            // Any entry compared with an exhausted one counts as less, and an exhausted one is
            // never less than a live one.
            if(v1.current == null && v2.current == null ||
                v2.current == null)
            {
                return true;
            }
            if(v1.current == null) return false;
            // Equal scores count as less in both directions, so ties between sub results have no
            // fixed order.
            return v1.current.getScore() >= v2.current.getScore();
        }
    }
}
