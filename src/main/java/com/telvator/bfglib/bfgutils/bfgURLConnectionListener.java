package com.telvator.bfglib.bfgutils;

/**
 * Marks a class that listens to bfglib URL connections.
 */
public interface bfgURLConnectionListener {
}
