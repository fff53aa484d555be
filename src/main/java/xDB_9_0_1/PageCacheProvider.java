package xDB_9_0_1;

/**
 * A planning listener that also hands out the emitter that reports index matches of value
 * comparisons.
 */
public interface PageCacheProvider extends PlanElement
{
    CodeEmitter getPageCache();
}
