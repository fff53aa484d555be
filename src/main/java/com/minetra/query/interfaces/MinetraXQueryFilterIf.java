package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.List;

/**
 * The FTS Filter Interface
 *
 */



public interface MinetraXQueryFilterIf {
    /**
     * Allows a filter to modify it's parameters.
     */
    interface FilterModifier {
        /**
         * Sets the preceding filter.
         *
         * @param filter Your filter should execute this.
         */
        void setFilter(MinetraXQueryFilterIf filter);

        /**
         * Suggests a sizeHint.
         *
         * @param sizeHint the suggested size
         */
        void setSizeHint(int sizeHint);
    }

    /**
     * The Filter Item.
     */
    interface Item {
        /**
         * The value of the item.
         *
         * @return A value.
         */
        MinetraXQueryValueIf getFilterValue();

        /**
         * The document.
         *
         * @return A document in the library.
         */
        MinetraLibraryChildIf getLibraryChild();
    }

    /**
     * Filters items before any calculation is done on them.
     *
     * @param items A list of items.
     * @param modifierCallBack if not <code>null</code> you are able to modify parameters.
     * @param <T> the item type
     * @return The filtered items
     */
    <T extends Item> List<T> filter(
            List<T> items,
            FilterModifier modifierCallBack);
}
