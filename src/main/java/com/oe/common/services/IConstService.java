/*
 * Supplies the document suffix, document version bounds, application short name and user data
 * path.
 */
package com.oe.common.services;

public interface IConstService {
    String getDocSuffix();

    int getDocVersionCurrent();

    int getDocVersionMin();
    int getDocVersionMax();

    String getAppShortName();

    String getUserDataPath();
}
