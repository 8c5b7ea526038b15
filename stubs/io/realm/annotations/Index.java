package io.realm.annotations;

/**
 * Stand-in for Realm's index marker (see io.realm.Realm): the stand-in searches every object, so
 * it marks only.
 */
public @interface Index {
}
