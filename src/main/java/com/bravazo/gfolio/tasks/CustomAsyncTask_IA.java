/*
 * Declares an empty final class with no fields or methods.
 */
package com.bravazo.gfolio.tasks;

public final class CustomAsyncTask_IA {
}
