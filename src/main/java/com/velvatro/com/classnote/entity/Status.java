/*
 * Marks the state of a request: success, error, unauthorized or still loading.
 */
package com.velvatro.com.classnote.entity;

public enum Status {
    SUCCESS,
    ERROR,
    UNAUTHORIZATION,
    LOADING
}
