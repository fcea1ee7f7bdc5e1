/*
 * Declares an empty final class with no fields or methods.
 */
package com.jaiselrahman.filepicker.config;

public final class Configurations_IA {
}
