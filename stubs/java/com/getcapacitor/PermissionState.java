/*
 * Stand-in for Capacitor's PermissionState (com.getcapacitor, Android bridge): whether every
 * permission of an alias is granted.
 */
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED
}
