/*
 * Plain holder for a login name and password, stored as public fields.
 */
package com.velvatro.com.classnote.model;

public class LoginParams {
    public String login;
    public String password;
}
