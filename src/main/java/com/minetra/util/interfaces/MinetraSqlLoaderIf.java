package com.minetra.util.interfaces;

/**
 * The utility that loads the results of SQL queries into documents; a driver
 * hands one out (see
 * {@link com.minetra.core.interfaces.MinetraDriverIf}).
 */
public interface MinetraSqlLoaderIf {
}
