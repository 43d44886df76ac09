/*
 * A public class with no fields, methods or constructors.
 */
package com.cylavio.client;

public class AudioChat {
}
