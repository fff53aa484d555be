/*
 * Exposes, as a map from name to number, every @Statistic field of LockConfig, DatabaseServer and
 * BufferPool. A static block collects these fields by reflection once, ordered by class and then
 * by annotation index, and gives each a global position. Each instance binds the positions to the
 * live objects of one DatabaseServer. get and put read and write the field at a position, and
 * entry iteration walks the positions. The key set is fixed, so put with an unknown name adds
 * nothing and returns null.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public final class StatisticsMap extends AbstractMap<String, Number>
{
    private static final Class<?>[] statisticClasses = { LockConfig.class, DatabaseServer.class, BufferPool.class };

    private static final String[] statisticNames;
    private static final int[] statisticOwnerIndexes;
    private static final Field[] statisticFields;
    private static final Map<String, Integer> statisticIndexes = new HashMap<String, Integer>();

    static
    {
        // First pass only counts the annotated fields so the three arrays can be sized exactly.
        int n = 0;
        for (final Class<?> clazz : statisticClasses)
            for (final Field field : clazz.getDeclaredFields())
                if (field.isAnnotationPresent(Statistic.class))
                    ++n;
        statisticNames = new String[n];
        statisticOwnerIndexes = new int[n];
        statisticFields = new Field[n];
        int k = 0;
        for (int i = 0; i < statisticClasses.length; ++i) {
            final List<Field> fields = new ArrayList<Field>();
            for (final Field field : statisticClasses[i].getDeclaredFields())
                if (field.isAnnotationPresent(Statistic.class))
                    fields.add(field);
            // Sorts one class's fields by their annotation index. Example: with two LockConfig
            // statistics, the DatabaseServer field with the lowest index gets global position 2.
            Collections.sort(fields, new Comparator<Field>()
            {
                @Override
                public int compare(Field field1, Field field2)
                {
                    return field1.getAnnotation(Statistic.class).index() - field2.getAnnotation(Statistic.class).index();
                }
            });
            for (final Field field : fields) {
                // Makes private fields readable and writable through reflection.
                field.setAccessible(true);
                final Statistic statistic = field.getAnnotation(Statistic.class);
                final String name = statistic.name();
                statisticNames[k] = name;
                // Owner index i must match the order of the objects built in ownersOf.
                statisticOwnerIndexes[k] = i;
                statisticFields[k] = field;
                // A name seen twice keeps its later position.
                statisticIndexes.put(name, k);
                ++k;
            }
        }
    }

    private final LocalStatisticsEntrySet entrySetView = new LocalStatisticsEntrySet();

    private final Object[] owners;

    public StatisticsMap(DatabaseServer server)
    {
        this.owners = ownersOf(server);
        for (int i = 0; i < owners.length; i++)
            assert owners[i].getClass() == statisticClasses[i];
    }

    private Object[] ownersOf(DatabaseServer server)
    {
        // Order must match statisticClasses; the constructor asserts each object's exact class.
        return new Object[] { server.getLockConfig(), server, server.getBufferPool() };
    }

    @Override
    public boolean containsKey(Object key)
    {
        return statisticIndexes.containsKey(key);
    }

    @Override
    public Long get(Object key)
    {
        final Integer index = statisticIndexes.get(key);
        if (index == null)
            return null;
        return getValueAt(index.intValue());
    }

    private Long getValueAt(int index)
    {
        try {
            // Fields must hold long values, which reflection returns boxed as Long.
            return (Long) (statisticFields[index].get(owners[statisticOwnerIndexes[index]]));
        } catch (final IllegalAccessException e) {
            throw new MinetraException(2, e, new Object[]{ "Cannot retrieve statistics field" });
        }
    }

    @Override
    public Long put(String key, Number value)
    {
        final Integer index = statisticIndexes.get(key);
        if (index == null)
            return null;
        return setValueAt(index.intValue(), value);
    }

    private Long setValueAt(int index, Number value)
    {
        final Object object = owners[statisticOwnerIndexes[index]];
        final Field field = statisticFields[index];
        // A null value is stored as 0.
        final Long newValue = value == null ? 0L : value.longValue();
        try {
            final Long oldValue = (Long) field.get(object);
            field.set(object, newValue);
            return oldValue;
        } catch (final IllegalAccessException e) {
            throw new MinetraException(2, e, new Object[]{ "Cannot retrieve statistics field" });
        }
    }

    @Override
    public Long remove(Object key)
    {
        // The key stays in the map; its field is reset to 0 and the old value returned.
        return put((String) key, null);
    }

    @Override
    public Set<Entry<String, Number>> entrySet()
    {
        return entrySetView;
    }

    private final class LocalStatisticsEntrySet extends AbstractSet<Entry<String, Number>>
    {
        @Override
        public Iterator<Entry<String, Number>> iterator()
        {
            return new LocalStatisticsEntrySetIterator();
        }

        @Override
        public int size()
        {
            return statisticIndexes.size();
        }

        @Override
        public boolean add(Entry<String, Number> entry)
        {
            // Returns true only when put found the key and reported an old value.
            final Long oldValue = put(entry.getKey(), entry.getValue());
            return oldValue != null;
        }
    }

    private final class LocalStatisticsEntrySetIterator implements Iterator<Entry<String, Number>>
    {
        /**
         * Position of the next entry; remove resets the field of the entry before it.
         */
        private int index;

        public boolean hasNext()
        {
            return index < statisticIndexes.size();
        }

        public Entry<String, Number> next()
        {
            if (!hasNext())
                throw new NoSuchElementException();
            final int i = index++;
            return new Entry<String, Number>()
            {
                public String getKey()
                {
                    return statisticNames[i];
                }

                public Long getValue()
                {
                    return getValueAt(i);
                }

                public Long setValue(Number value)
                {
                    return StatisticsMap.this.setValueAt(i, value);
                }
            };
        }

        public void remove()
        {
            if (index == 0)
                throw new IllegalStateException();
            final int i = index - 1;
            StatisticsMap.this.setValueAt(i, null);
        }
    }
}
