/*
 * Keeps one plugin index session per plugin for a single server session. openSession creates the
 * session through the plugin the first time it is asked, and begins it with the server session's
 * open page id and read-only transaction whenever it is not open. commitAll and rollbackAll end
 * each open session and mark it closed. Closed sessions stay in the map, so the next openSession
 * on the same plugin begins the same object again instead of creating a new one.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraIndexPluginIf;
import com.minetra.plugin.interfaces.MinetraIndexSessionIf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *         Helper class to handle the beginning and commit/rollback of all active 'plugin' index sessions that
 *         correspond with a database-session.
 */
public final class IndexSessionManager {
  private enum SessionState {
    OPEN,
    CLOSED
  }

  private final Map<MinetraIndexPluginIf, MinetraIndexSessionIf> pluginSessions = new HashMap<MinetraIndexPluginIf, MinetraIndexSessionIf>();
  /**
   * A session that has no entry here counts as not open, the same as CLOSED.
   */
  private final Map<MinetraIndexSessionIf, SessionState> sessionStates = new HashMap<MinetraIndexSessionIf, SessionState>();

  private final ServerSession session;

  public IndexSessionManager(final ServerSession session) {
    this.session = session;
  }

  public MinetraIndexSessionIf openSession(final MinetraIndexPluginIf plugin) {
    MinetraIndexSessionIf indexSession = pluginSessions.get(plugin);
    if (indexSession == null) {
      indexSession = plugin.createSession();
      pluginSessions.put(plugin, indexSession);
    }
    // Covers both a newly created session and one closed by an earlier commitAll or rollbackAll.
    if (!isOpen(indexSession)) {
      indexSession.begin(session.getOpenPageId(), session.getReadonlyTransaction());
      sessionStates.put(indexSession, SessionState.OPEN);
    }
    return indexSession;
  }

  public void commitAll() {
    final Iterator<MinetraIndexSessionIf> iterator = pluginSessions.values().iterator();
    while (iterator.hasNext()) {
      final MinetraIndexSessionIf pSession = iterator.next();
      if (! isOpen(pSession)) {
        continue;
      }
      // If commit throws, this session stays marked OPEN and the sessions not yet visited are
      // neither committed nor closed.
      pSession.commit();
      sessionStates.put(pSession, SessionState.CLOSED);
    }
  }

  public boolean isOpen(MinetraIndexSessionIf session) {
    return sessionStates.get(session) == SessionState.OPEN;
  }

  public void rollbackAll() {
    final Iterator<MinetraIndexSessionIf> iterator = pluginSessions.values().iterator();
    while (iterator.hasNext()) {
      final MinetraIndexSessionIf pSession = iterator.next();
      if (! isOpen(pSession)) {
        continue;
      }
      // Only sessions still marked OPEN are rolled back, so rolling back after a commitAll does
      // nothing.
      pSession.rollback();
      sessionStates.put(pSession, SessionState.CLOSED);
    }
  }
}
