/*
 * An empty interface: implementing it adds no methods or obligations.
 */
package com.velvatro.com.classnote.data.woke.remote;

public interface WokeRepository {
}
