package io.realm.annotations;

/**
 * Stand-in for Realm's non-null marker (see io.realm.Realm); it marks only.
 */
public @interface Required {
}
