package io.realm;

/**
 * Stand-in for Realm's string matching mode (see Realm).
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
