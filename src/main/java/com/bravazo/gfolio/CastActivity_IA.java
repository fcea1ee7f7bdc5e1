/*
 * Declares an empty final class with no fields or methods.
 */
package com.bravazo.gfolio;

public final class CastActivity_IA {
}
