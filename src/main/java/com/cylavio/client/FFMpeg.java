/*
 * Empty class with no fields or behavior.
 */
package com.cylavio.client;

public class FFMpeg {
}
