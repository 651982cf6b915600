/*
 * Stand-in for Capacitor's JSArray (com.getcapacitor, Android bridge): a JSON array passed
 * between the web app and a plugin.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
