/*
 * Key-value settings store with plain string lookups, typed lookups that fall back to a caller
 * default, a true-flag check, and save.
 */
package com.oe.common.services;

public interface IPropertyService {
    void save();

    boolean isValue(String key, String value);

    boolean isTrue(String key);

    void put(String key, String value);

    String get(String key);

    String getOrDefault(String key, String def);

    int getOrDefault(String key, int def);

    double getOrDefault(String key, double def);
}
