/*
 * Declares a public final class with no fields or methods.
 */
package com.lorratro.app;

public final class LorratroStepDurationBackports {}
