package com.minetra.util.interfaces;

/**
 * The utility that gives access to the full-text search functions; a driver hands one out (see
 * {@link com.minetra.core.interfaces.MinetraDriverIf}).
 */
public interface MinetraFtsUtilIf {
}
