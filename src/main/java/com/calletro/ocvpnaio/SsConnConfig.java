/*
 * Gson fills these fields; expireDelay sets the delayed shutdown timer.
 */
package com.calletro.ocvpnaio;

/**
 * The connection config that /connroot (or a seed's /ocvpnaio/conn) returns.
 */
public class SsConnConfig {
    int port;
    String pwd;
    String encrep;
    String user;
    long expireDelay;
}
