package com.minetra.util.interfaces;

/**
 * The utility that transforms XML documents; a driver hands one out (see
 * {@link com.minetra.core.interfaces.MinetraDriverIf}).
 */
public interface MinetraTransformerIf {
}
