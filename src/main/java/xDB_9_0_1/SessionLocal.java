/*
 * Provides per-session storage slots: each instance claims a fixed index into a session's userData
 * array. The static methods pass lifecycle events to every instance ever created. The registry is
 * replaced by a grown copy under the class lock and published through a volatile field, so the
 * loops over it read a complete array.
 */
package xDB_9_0_1;

public class SessionLocal<T> {

  private static volatile SessionLocal<?>[] registry = new SessionLocal[0];

  private final int index;

  public SessionLocal() {
    synchronized (SessionLocal.class) {
      this.index = registry.length;
      SessionLocal<?>[] newRegistry = new SessionLocal[this.index + 1];
      System.arraycopy(registry, 0, newRegistry, 0, this.index);
      newRegistry[this.index] = this;
      registry = newRegistry;
    }
  }

  public final void setLocal(AbstractSession session, T object) {
    // The session array grows lazily to just fit this slot, keeping earlier entries. For example,
    // the instance with index 2 turns an array of length 1 into one of length 3.
    if (session.userData == null) {
      session.userData = new Object[this.index + 1];
    }
    else {
      if (session.userData.length <= this.index) {
        Object[] grown = new Object[this.index + 1];
        System.arraycopy(session.userData, 0, grown, 0, session.userData.length);
        session.userData = grown;
      }
    }
    session.userData[this.index] = object;
  }

  public final void clearLocal(AbstractSession session) {
    Object[] sessionLocals = session.userData;
    if (sessionLocals != null && sessionLocals.length > this.index) {
      sessionLocals[this.index] = null;
    }
  }

  @SuppressWarnings("unchecked")
  public final T getLocal(AbstractSession session) {
    Object[] sessionLocals = session.userData;
    if (sessionLocals == null || sessionLocals.length <= this.index) {
      return null;
    }
    return (T) sessionLocals[this.index];
  }

  public void onDowngradeLocks(AbstractSession session, boolean downgradeLocks) {
    // override when appropriate
  }

  public static void downgradeLocksAll(AbstractSession session, boolean downgradeLocks) {
    for (SessionLocal<?> local : registry) {
      local.onDowngradeLocks(session, downgradeLocks);
    }
  }

  public void onSessionClose(AbstractSession session) {
    // override when appropriate
  }

  public static void closeSession(AbstractSession session) {
    for (SessionLocal<?> local : registry) {
      local.onSessionClose(session);
    }
    // Hooks run first so they can still read their values; then all slots of the session are
    // dropped at once.
    session.userData = null;
  }

  public void onSessionFlush(AbstractSession session) {
    // override when appropriate
  }

  public static void flushSession(AbstractSession session) {
    for (SessionLocal<?> local : registry) {
      local.onSessionFlush(session);
    }
  }
}
