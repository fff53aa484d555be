/*
 * Exposes the server's index plugin configurations through the java.util.Set interface, so that
 * Set methods read and change them at the server through the session. The iterator walks a copy of
 * the configurations, and its remove, like the set's add and remove, goes through
 * updateIndexPlugin with true to add or false to remove, whose boolean result is the set's
 * "changed" answer.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The index plugins configured in the federation of a server, as a set. Reading asks the server
 * for the current configurations; adding and removing change them at the server.
 */
public final class IndexPluginSet extends AbstractSet<MinetraIndexPluginConfigurationIf>
{
    private final RemoteSession session;

    public IndexPluginSet(RemoteSession session)
    {
        this.session = session;
    }

    @Override
    public Iterator<MinetraIndexPluginConfigurationIf> iterator()
    {
        // The configurations are copied when the iterator is created, so removing through it
        // changes the server but not the list being walked, and later changes made elsewhere are
        // not seen.
        final Iterator<MinetraIndexPluginConfigurationIf> it =
                new ArrayList<MinetraIndexPluginConfigurationIf>(session.getIndexPluginConfigurations()).iterator();
        return new Iterator<MinetraIndexPluginConfigurationIf>()
        {
            private MinetraIndexPluginConfigurationIf last;

            public boolean hasNext()
            {
                return it.hasNext();
            }

            public MinetraIndexPluginConfigurationIf next()
            {
                last = it.next();
                return last;
            }

            public void remove()
            {
                // Before the first next, or after a remove, there is no current element, so the
                // Iterator contract requires IllegalStateException.
                if (last == null) {
                    throw new IllegalStateException();
                }
                session.updateIndexPlugin(last, false);
                last = null;
            }
        };
    }

    @Override
    public int size()
    {
        // Asks the server again, so the size can differ from the number of elements an earlier
        // iterator walked.
        return session.getIndexPluginConfigurations().size();
    }

    @Override
    public boolean add(MinetraIndexPluginConfigurationIf config)
    {
        return session.updateIndexPlugin(config, true);
    }

    @Override
    public boolean remove(Object o)
    {
        // As Set.remove requires, an object of another type gives false instead of a
        // ClassCastException.
        if (!(o instanceof MinetraIndexPluginConfigurationIf)) {
            return false;
        }
        return session.updateIndexPlugin((MinetraIndexPluginConfigurationIf) o, false);
    }
}
