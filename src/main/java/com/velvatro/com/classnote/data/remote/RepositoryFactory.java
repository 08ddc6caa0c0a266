/*
 * A class with no members, so it has only the default public no-argument constructor.
 */
package com.velvatro.com.classnote.data.remote;

public class RepositoryFactory {
}
