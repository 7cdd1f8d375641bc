/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package com.cyreria.core;

public interface KeyHandler
{
}
