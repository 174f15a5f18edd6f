package com.google.firebase.x;

/**
 * Single-method supplier; each call to get returns a value of type T.
 */
public interface a_2<T> {
    T get();
}
