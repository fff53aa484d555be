package com.minetra.util.interfaces;

/**
 * The utility that loads the records of a file of comma-separated values into documents; a driver hands one out (see
 * {@link com.minetra.core.interfaces.MinetraDriverIf}).
 */
public interface MinetraCSVFileLoaderIf {
}
