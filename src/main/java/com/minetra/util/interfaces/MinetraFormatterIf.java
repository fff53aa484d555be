package com.minetra.util.interfaces;

/**
 * The utility that formats XML documents for output; a driver hands one out (see
 * {@link com.minetra.core.interfaces.MinetraDriverIf}).
 */
public interface MinetraFormatterIf {
}
