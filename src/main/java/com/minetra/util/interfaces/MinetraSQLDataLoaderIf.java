package com.minetra.util.interfaces;

/**
 * The utility that loads the rows of database tables, read over JDBC, into documents; a driver hands one out (see
 * {@link com.minetra.core.interfaces.MinetraDriverIf}).
 */
public interface MinetraSQLDataLoaderIf {
}
