package com.minetra.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * Base of the principals that stand for a name: two principals are equal when
 * they are of the same class and carry the same name.
 */
abstract class MinetraNamedPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    MinetraNamedPrincipal(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && name.equals(((MinetraNamedPrincipal) other).name);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() * 31 + name.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
